package tv.ip.my.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Conversation;
import tv.ip.my.model.Group;
import tv.ip.my.model.MyUser;
import tv.ip.my.model.chatAttachments.AudioChatAttachment;
import tv.ip.my.model.chatAttachments.ContactChatAttachment;
import tv.ip.my.model.chatAttachments.DocumentChatAttachment;
import tv.ip.my.model.chatAttachments.ImageChatAttachment;
import tv.ip.my.model.chatAttachments.InputChoiceAttachment;
import tv.ip.my.model.chatAttachments.LocationChatAttachment;
import tv.ip.my.model.chatAttachments.ProposalChatAttachment;
import tv.ip.my.model.chatAttachments.VideoChatAttachment;
import tv.ip.my.util.ChatUtils;
import tv.ip.platform.NotificationParams;

public class ConversationListFragment extends MyBaseFragment implements MyMainActivity.MainFragmentsInterface {

    private final static String TAG = "ConversationListFrag";
    private ListView listView;
    /**
     * Full list from the last database load; filtering always reads from here.
     */
    private List<Conversation> completeConversationList;
    /**
     * List the adapter shows. It is replaced by each load or filter result and may be a filtered
     * subset plus follower rows.
     */
    private List<Conversation> conversationList;
    private ConversationListAdapter adp;
    private SwipeRefreshLayout swipeContainer;
    private String lastFilter;
    protected AlertDialog mAlertDialog;

    private int mIsScrollingState;
    private int mLastFirstVisibleItem;
    private boolean mIsScrollingUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (AppController.DEBUG) Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (AppController.DEBUG) Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);

        registerForContextMenu(listView);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadConversationList();
                // Pull-to-refresh also reloads pending service messages and groups, then updates
                // the conversation badge.
                mAppController.loadServicesPendingMessages(false);
                mAppController.loadGroupsFromServices();
                try {
                    // The cast happens only when the host's canonical class name equals
                    // MyMainActivity's, ignoring case.
                    if (getActivity() != null
                            && getActivity().getClass().getCanonicalName().equalsIgnoreCase(MyMainActivity.class.getCanonicalName()))
                        ((MyMainActivity) getActivity()).setupConversationBadge();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        swipeContainer.setColorSchemeResources(R.color.accentColor);

        conversationList = new ArrayList<>();
        completeConversationList = new ArrayList<>();

        adp = new ConversationListAdapter();
        listView.setAdapter(adp);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // position indexes conversationList, the list the adapter shows, so filtered rows
                // open the right chat.
                Conversation conversation = conversationList.get(position);

                Intent intent = new Intent(getContext(), MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER",
                        conversation.getTargetUser());
                intent.putExtra("EXTRA_IS_GROUP", conversation.isGroup());

                startActivity(intent);
            }
        });

        /* Scroll listener state for hide/show menu action */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mIsScrollingState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                /* Show/hide the menu items according to scrolling direction */
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    mIsScrollingUp = false;
                } else if (firstVisibleItem < mLastFirstVisibleItem) {
                    mIsScrollingUp = true;
                }

                // update last first visible item
                mLastFirstVisibleItem = firstVisibleItem;

                /* Show/hide the menu items according to scrolling direction and scrolling state */
                try {
                    if (mIsScrollingUp) {
                        ((MyMainActivity) getActivity()).showActionMenu();
                    } else {
                        // Only hide while a scroll is in progress. An onScroll callback that
                        // arrives while idle leaves the menu as it is.
                        if (mIsScrollingState != SCROLL_STATE_IDLE)
                            ((MyMainActivity) getActivity()).hideActionMenu();
                    }
                } catch (Exception e) { /* Do nothing */ }
            }
        });

        loadConversationList();
        mAppController.loadGroupsFromServices();

        return view;
    }

    @Override
    public void onResume() {
        if (AppController.DEBUG) Log.d(TAG, "onResume");
        super.onResume();
        loadConversationList();

        /* Set action menu visible */
        try {
            ((MyMainActivity) getActivity()).showActionMenu();
        } catch (Exception e) { /* Do nothing */ }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            if (getActivity() != null
                    && getActivity().getClass()
                    .getCanonicalName()
                    .equalsIgnoreCase(MyMainActivity.class.getCanonicalName()))
                ((MyMainActivity) getActivity()).onConversationFragmmentAttach(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reload is posted 50 ms later rather than run at once. It replaces conversationList with
     * a fresh database list, copies it into completeConversationList and then re-applies any
     * active search text, so a search survives reloads. The unfiltered list is shown briefly until
     * the asynchronous filter publishes.
     */
    private void loadConversationList() {
        if (AppController.DEBUG) Log.d(TAG, "loadConversationList");
        try {
            // new Handler() binds to the calling thread's Looper. A call from a thread without a
            // Looper throws, and the outer catch swallows it, so no reload happens.
            Handler newHandler = new Handler();
            newHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // conversationList takes the returned list itself, while
                        // completeConversationList keeps its own copy. A later filter replaces
                        // conversationList without touching the full set it filters from.
                        conversationList = MyDatabaseHelper.getInstance().getAllConversations();
                        completeConversationList.clear();
                        completeConversationList.addAll(conversationList);
                        adp.notifyDataSetChanged();
                        swipeContainer.setRefreshing(false);

                        if (lastFilter != null && !lastFilter.isEmpty())
                            setFilter(lastFilter);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_conversation_list_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_search) {
            Intent intent = new Intent("SEARCH_BAR_ACTIONS");
            intent.putExtra("EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.list_view) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ListView lv = (ListView) v;
            final Conversation conversation = (Conversation) lv.getItemAtPosition(info.position);

            // One-to-one chats offer "Excluir". Groups offer "Limpar" unless locked, and only
            // unlocked groups also offer leaving.
            String action = "Excluir";

            if (conversation.isGroup()) {
                action = "Limpar";
                if (!MyDatabaseHelper.getInstance().isLockedGroup(conversation.getTargetUser())) {
                    menu.add("Sair do grupo").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            mAlertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle("Sair do grupo")
                                    .setMessage("Deseja realmente sair do grupo selecionado?")
                                    .setPositiveButton("Sim, sair!", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The group is read again on confirmation. If it is
                                            // gone locally, nothing is sent, but the list is still
                                            // reloaded.
                                            Group group = MyDatabaseHelper.getInstance().getGroup(conversation.getTargetUser());
                                            if (group != null) {
                                                leaveGroup(group);
                                            }
                                            dialog.dismiss();
                                            // The reload runs right away, before the server
                                            // replies; the reply handlers refresh again later.
                                            loadConversationList();
                                        }
                                    }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            // Returning false leaves the item unconsumed, so normal menu handling
                            // still runs.
                            return false;
                        }
                    });
                }
            }

            if (conversation.isGroup()) {
                try {
                    // getGroup may return null. The exception is caught and the label stays
                    // "Limpar".
                    if (MyDatabaseHelper.getInstance().getGroup(conversation.getTargetUser()).isLocked())
                        action = "Excluir";
                } catch (Exception e) { /* Do nothing */ }
            }

            final String finalAction = action;
            menu.add(finalAction + " conversa").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    mAlertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(finalAction + " Conversa")
                            .setMessage("Deseja realmente " + finalAction.toLowerCase() + " a conversa selecionada?")
                            .setPositiveButton("Sim, " + finalAction.toLowerCase() + "!", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Local messages go first, then the group record for groups,
                                    // the chatting flag and the IM user. The server-side messages
                                    // are deleted through the group or direct call before groups
                                    // and the list reload.
                                    ChatUtils.safeDeleteAllMessagesWith(getActivity(), conversation.getTargetUser());
                                    if (conversation.isGroup())
                                        MyDatabaseHelper.getInstance().removeGroup(conversation.getTargetUser());
                                    MyDatabaseHelper.getInstance().setChatting(conversation.getTargetUser(), false);
                                    mAppController.delImUser(conversation.getTargetUser());

                                    if (conversation.isGroup())
                                        mAppController.getMyServicesController().deleteGroupMessages(conversation.getTargetUser(), null);
                                    else
                                        mAppController.getMyServicesController().deleteMessages(conversation.getTargetUser(), null);

                                    mAppController.loadGroupsFromServices();
                                    loadConversationList();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return false;
                }
            });
        }
    }

    /**
     * lastFilter is stored first, because getView highlighting and later reloads read it.
     * Non-empty text disables pull-to-refresh and filters asynchronously. Empty text re-enables it
     * and reloads the full list, which then skips re-filtering.
     */
    public void setFilter(CharSequence s) {
        lastFilter = s.toString();
        if (s != null && s.length() > 0) {
            swipeContainer.setEnabled(false);
            if (adp != null) {
                adp.getFilter().filter(s);
            }
        } else {
            swipeContainer.setEnabled(true);
            loadConversationList();
        }
    }

    @Override
    public void scrollTop() {
        if (!conversationList.isEmpty() && listView != null)
            listView.setSelection(0);
    }

    /**
     * Holder responsável por armazenar referência aos filhos da view.
     */
    private static class Holder {
        ViewGroup header, headerMargin;
        TextView time;
        TextView name;
        TextView txtBadge;
        TextView lastMessage;
        TextView headerTitle;
        ImageView iconMuted;
        View iconBadge;
        SimpleDraweeView avatar;
        ImageView imgOnlineBadge;
        ImageView imgFailed, imgSending, imgSrvReceived, imgCliReceived, imgRead;
    }

    private class ConversationListAdapter extends BaseAdapter implements Filterable {
        public ConversationListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            if (conversationList != null)
                return conversationList.size();
            else
                return 0;
        }

        @Override
        public Conversation getItem(int position) {
            return conversationList.get(position);
        }

        @Override
        public long getItemId(int pos) {
            // The id is the position, so ids do not stay with a conversation when the list
            // changes.
            return pos;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            Holder holder;
            Conversation c = getItem(position);

            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.conversation_list_row, null);

                holder = new Holder();

                holder.name = (TextView) view.findViewById(R.id.listText);
                holder.lastMessage = (TextView) view.findViewById(R.id.listSubText);
                holder.time = (TextView) view.findViewById(R.id.txt_time);
                holder.avatar = (SimpleDraweeView) view.findViewById(R.id.listIcon);
                holder.iconBadge = view.findViewById(R.id.icon_badge);
                holder.txtBadge = (TextView) view.findViewById(R.id.txt_badge);
                holder.iconMuted = (ImageView) view.findViewById(R.id.icon_muted);
                holder.imgFailed = (ImageView) view.findViewById(R.id.icon_status_error);
                holder.imgSending = (ImageView) view.findViewById(R.id.icon_status_sending);
                holder.imgSrvReceived = (ImageView) view.findViewById(R.id.icon_status_srv_rcv);
                holder.imgCliReceived = (ImageView) view.findViewById(R.id.icon_status_cli_rcv);
                holder.imgRead = (ImageView) view.findViewById(R.id.icon_status_read);
                holder.imgOnlineBadge = (ImageView) view.findViewById(R.id.img_online_badge);

                holder.header = (ViewGroup) view.findViewById(R.id.header);
                holder.headerMargin = (ViewGroup) view.findViewById(R.id.margin);
                holder.headerTitle = (TextView) view.findViewById(R.id.title);

                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            if (lastFilter != null && !lastFilter.isEmpty())
                holder.name.setText(ChatUtils.applyHighlight(c.getName(), lastFilter, AppController
                        .getColor(getActivity(), R.color.accentColor)));
            else
                holder.name.setText(c.getName());

            holder.lastMessage.setVisibility(View.VISIBLE);

            SpannableString lastMsg;

            // The type is compared with NotificationMediaType ordinals. Media kinds show a
            // localized label instead of the stored text. Any other type shows the stored last
            // message, or an empty string when it is null.
            if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal()) {
                lastMsg = ImageChatAttachment.getLocalizedNameSpan(getContext());
            } else if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal()) {
                lastMsg = AudioChatAttachment.getLocalizedNameSpan(getContext());
            } else if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal()) {
                lastMsg = VideoChatAttachment.getLocalizedNameSpan(getContext());
            } else if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LOCATION.ordinal()) {
                lastMsg = LocationChatAttachment.getLocalizedNameSpan(getContext());
            } else if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal()) {
                lastMsg = DocumentChatAttachment.getLocalizedNameSpan(getContext());
            } else if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_CONTACT.ordinal()) {
                lastMsg = ContactChatAttachment.getLocalizedNameSpan(getContext());
            } else if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_PROPOSAL.ordinal()) {
                lastMsg = ProposalChatAttachment.getLocalizedNameSpan(getContext());
            } else if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE.ordinal()
                    || c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_TEXT.ordinal()) {
                lastMsg = InputChoiceAttachment.getLocalizedNameSpan(getContext());
            } else {
                lastMsg = SpannableString.valueOf(c.getLastMessage() != null ? c.getLastMessage() : "");
            }

            // Group messages from other members get a "nick: " prefix, except group control
            // messages. USER rows get plain text, highlighted while searching.
            if (c.isGroup() && !c.isMyMessage() && c.getType() != NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL.ordinal()) {
                holder.lastMessage.setText(TextUtils.concat(c.getNick() + ": ", lastMsg));
            } else if (c.getConversationType() == Conversation.ConversationType.USER) {
                if (lastFilter != null && !lastFilter.isEmpty()) {
                    holder.lastMessage.setText(ChatUtils.applyHighlight(lastMsg.toString(), lastFilter, AppController
                            .getColor(getActivity(), R.color.accentColor)));
                } else {
                    holder.lastMessage.setText(lastMsg.toString());
                }
            } else {
                holder.lastMessage.setText(lastMsg);
            }

            // Rows are recycled, so every optional view is reset here before this row decides what
            // to show.
            holder.imgOnlineBadge.setVisibility(View.GONE);
            boolean typing = false;
            boolean recording = false;
            boolean isControlMessage = false;

            if (!c.isGroup()) {
                typing = mAppController.isTypingUser(c.getTargetUser());
                recording = mAppController.isRecordingUser(c.getTargetUser());
                boolean online = mAppController.isUserOnline(c.getTargetUser());

                // Typing or recording replaces the last-message text. This only applies to
                // one-to-one chats.
                if (typing) {
                    holder.lastMessage.setText(getString(R.string.typing));
                } else if (recording) {
                    holder.lastMessage.setText(getString(R.string.recording));
                }

                if (online) {
                    holder.imgOnlineBadge.setVisibility(View.VISIBLE);
                }
            } else {
                isControlMessage = c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL.ordinal();
            }

            long todayStart = AppController.getStartTimeOfDay(System.currentTimeMillis());
            holder.time.setVisibility(View.VISIBLE);

            // Anything before local midnight today shows a short date; otherwise a clock time in
            // the device's 12- or 24-hour setting.
            if (c.getTimestampWithOffset() < todayStart) {
                DateFormat formatDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                holder.time.setText(formatDate.format(c.getTimestampWithOffset()));
            } else {
                String sdf = "hh:mm a";
                if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                    sdf = "HH:mm";

                    // API 17 and lower use the 'k' pattern letter for the 24-hour clock in
                    // android.text.format.DateFormat.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        sdf = "kk:mm";
                }
                holder.time.setText(android.text.format.DateFormat.format(sdf, c.getTimestampWithOffset()));
            }

            holder.iconBadge.setVisibility(View.GONE);
            holder.iconMuted.setVisibility(View.GONE);

            holder.imgFailed.setVisibility(View.GONE);
            holder.imgSending.setVisibility(View.GONE);
            holder.imgSrvReceived.setVisibility(View.GONE);
            holder.imgCliReceived.setVisibility(View.GONE);
            holder.imgRead.setVisibility(View.GONE);

            // The delivery icon is shown only for the user's own messages. It is suppressed while
            // typing or recording text is shown, and for group control messages.
            if (c.isMyMessage() && !typing && !recording && !isControlMessage) {
                if (c.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal()) {
                    holder.imgFailed.setVisibility(View.VISIBLE);
                } else if (c.getStatus() <= NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal()) {
                    holder.imgSending.setVisibility(View.VISIBLE);
                } else if (c.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SRVRCV.ordinal()) {
                    holder.imgSrvReceived.setVisibility(View.VISIBLE);
                } else if (c.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_CLIRCV.ordinal()) {
                    holder.imgCliReceived.setVisibility(View.VISIBLE);
                } else if (c.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal()) {
                    holder.imgRead.setVisibility(View.VISIBLE);
                }
            }

            int unreadCount = MyDatabaseHelper.getInstance().getUnreadMessagesCountFromTarget(c.getTargetUser());

            // Limit unread count display
            if (unreadCount > 99) {
                unreadCount = 99;
            }

            // Locale.ENGLISH keeps ASCII digits whatever the device locale.
            holder.txtBadge.setText(String.format(Locale.ENGLISH, "%d", unreadCount));

            // Control-message rows show the badge only with unread messages. The next check hides
            // any badge at zero anyway.
            if (c.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL.ordinal()) {
                if (unreadCount > 0) {
                    holder.iconBadge.setVisibility(View.VISIBLE);
                }
            } else {
                holder.iconBadge.setVisibility(View.VISIBLE);
            }

            if (unreadCount == 0) {
                holder.iconBadge.setVisibility(View.GONE);
            }

            // USER rows never show a badge or time. Rows without a last message also hide the
            // message line.
            if (c.getConversationType() == Conversation.ConversationType.USER) {
                holder.iconBadge.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
            } else if (c.getLastMessage() == null || c.getLastMessage().isEmpty()) {
                holder.iconBadge.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.lastMessage.setVisibility(View.GONE);
            }

            if (c.isGroup()) {
                GenericDraweeHierarchy avatarHierarchy = holder.avatar.getHierarchy();
                if (MyDatabaseHelper.getInstance().isBroadcastGroup(c.getTargetUser())) {
                    @SuppressWarnings("ResourceType") Uri animUri = Uri.parse(String.format("res:///%d", R.drawable.ic_broadcast_message));
                    holder.avatar.setImageURI(animUri);
                } else {
                    avatarHierarchy.setPlaceholderImage(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_avatar_group, null));
                    holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings()
                            .getGroupAvatarThumbUri(c.getTargetUser())));
                }
                if (MyDatabaseHelper.getInstance().isMutedGroup(c.getTargetUser())) {
                    holder.iconMuted.setVisibility(View.VISIBLE);
                }
            } else {
                holder.avatar.getHierarchy()
                        .setPlaceholderImage(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_avatar_person_list_56dp, null));
                holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings()
                        .getUserAvatarThumbUri(c.getTargetUser())));
            }

            if (c.hasHeader()) {
                String header = "Conversas";

                if (c.getConversationType() == Conversation.ConversationType.USER) {
                    header = "Pessoas";
                }

                // The top margin is dropped on the first row so the first header sits flush with
                // the list top.
                if (position == 0) {
                    holder.headerMargin.setVisibility(View.GONE);
                } else {
                    holder.headerMargin.setVisibility(View.VISIBLE);
                }

                holder.headerTitle.setText(header);
                holder.header.setVisibility(View.VISIBLE);
                // A clickable header takes its own taps, so tapping it does not open the
                // conversation beneath.
                holder.header.setClickable(true);
            } else {
                holder.header.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            return myFilter;
        }

        /**
         * performFiltering runs on a worker thread and publishResults on the UI thread. A row
         * matches when its name contains the text, ignoring case. For one-to-one chats a match on
         * the target nick also counts. A null constraint returns the full list.
         */
        Filter myFilter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence contraint) {

                FilterResults filterResults = new FilterResults();
                ArrayList<Conversation> tempList = new ArrayList<>();
                Boolean isNameSearch = false, isNickSearch = false;

                if (contraint == null || completeConversationList == null) {

                    filterResults.values = completeConversationList;
                    filterResults.count = completeConversationList.size();

                } else {

                    int idx;

                    for (idx = 0; idx < completeConversationList.size(); idx++) {
                        Conversation conversation = completeConversationList.get(idx);

                        isNickSearch = conversation.getTargetUser() != null
                                && conversation.getTargetUser().toLowerCase().contains(contraint.toString().toLowerCase());

                        isNameSearch = (conversation.getName() != null) &&
                                conversation.getName().toLowerCase().contains(contraint.toString().toLowerCase());

                        if ((!conversation.isGroup() && isNickSearch) || isNameSearch) {
                            tempList.add(conversation);
                        }
                    }

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults filterResults) {
                // Any non-null constraint, including an empty one, appends followed users who have
                // no chat yet. Each becomes a USER row named by the user's name, or by the nick
                // when the name is empty. When a name is present, the nick is shown as its
                // last-message line.
                conversationList = (ArrayList<Conversation>) filterResults.values;

                // The first row of each section is flagged with a header. getView titles it
                // "Conversas" or, for USER rows, "Pessoas".
                if (conversationList.size() > 0)
                    conversationList.get(0).setHasHeader(true);

                if (contraint != null && contraint.length() >= 0) {
                    List<MyUser> followingUsersWithoutChatting = new ArrayList<>();
                    followingUsersWithoutChatting.addAll(MyDatabaseHelper.getInstance()
                            .getAllFollowingUsersWithoutChatting(contraint.toString().toLowerCase()));

                    List<Conversation> userConversationList = new ArrayList<>();

                    for (MyUser user : followingUsersWithoutChatting) {
                        try {
                            Conversation conversation = new Conversation();
                            conversation.setTargetUser(user.getNick());

                            if (user.getName() != null && !user.getName().isEmpty()) {
                                conversation.setName(user.getName());
                                conversation.setLastMessage(user.getNick());
                            } else {
                                conversation.setName(user.getNick());
                            }

                            conversation.setConversationType(Conversation.ConversationType.USER);
                            conversation.setTimestamp(user.getTimestamp());
                            conversation.setGroup(false);

                            userConversationList.add(conversation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (userConversationList.size() > 0) {
                        userConversationList.get(0).setHasHeader(true);
                        conversationList.addAll(userConversationList);
                    }
                }

                // filterResults.count counts only matching conversations, not the follower rows
                // appended above.
                if (filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents() {
            @Override
            public void onGroupListUpdated() {
                refreshView();
            }

            @Override
            public void onServiceMessagesLoaded() {
                refreshView();
            }

            @Override
            public void onGroupLocked(String groupId) {
                refreshView();
            }

            @Override
            public void onGroupInfo(Group group) {
                refreshView();
            }
        };
    }

    @Override
    public void applyFilter(CharSequence filter, boolean sort) {
        setFilter(filter);
    }

    @Override
    public void applyRefreshing(boolean enabled, boolean fromUser) {

    }

    @Override
    public void closeCategoryFilter() {

    }

    @Override
    public void refreshView() {
        if (AppController.DEBUG) Log.d(TAG, "refreshView");
        notifyAdapterDataSetChanged();
    }

    @Override
    public void onChannelListLoaded(boolean fromUser) {

    }

    @Override
    public void onSelected() {

    }

    @Override
    public void updateConversation(NotificationParams notification) {
        if (AppController.DEBUG) Log.d(TAG, "updateConversation");
        loadConversationList();
    }

    @Override
    public void updateConversationStatus(NotificationParams notification) {

    }

    /**
     * Only the first displayed conversation with this sequence number is updated. The redraw is
     * debounced.
     */
    @Override
    public void updateConversationStatus(long messageSeq, int status, boolean transition) {
        if (AppController.DEBUG) Log.d(TAG, "updateConversationStatus 2");
        for (Conversation con : conversationList) {
            if (con.getMessageSeq() == messageSeq) {
                con.setStatus(status);
                break;
            }
        }
        notifyAdapterDataSetChanged();
    }

    @Override
    public void updateFriends(NotificationParams msg) {

    }

    /**
     * This is a debounce. Each call cancels the pending run and posts it again 1000 ms later, so a
     * burst of events gives one redraw and one badge update, 1 s after the last call.
     */
    Handler adapterDataSetChangedHandler = new Handler();
    Runnable adapterDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) Log.d(TAG, "adapterDataSetChangedRunnable run");
            if (adp != null) {
                adp.notifyDataSetChanged();
            }
            try {
                if (getActivity() != null
                        && getActivity().getClass().getCanonicalName().equalsIgnoreCase(MyMainActivity.class.getCanonicalName()))
                    ((MyMainActivity) getActivity()).setupConversationBadge();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void notifyAdapterDataSetChanged() {
        if (AppController.DEBUG) Log.d(TAG, "notifyAdapterDataSetChanged");
        adapterDataSetChangedHandler.removeCallbacks(adapterDataSetChangedRunnable);
        adapterDataSetChangedHandler.postDelayed(adapterDataSetChangedRunnable, 1000);
    }

    /**
     * Leaving depends on ownership. An owner with other members first hands the master role to
     * another member and removes itself when that succeeds. An owner who is the only member
     * deletes the group. Anyone else just removes itself.
     */
    private void leaveGroup(final Group mGroup) {
        final ResponseListener leaveGroupListener = new ResponseListener() {
            @Override
            public void onSuccess(Object object,
                                  NotificationParams.NotificationType notificationType)
                    throws JSONException {
                if (AppController.DEBUG)
                    Log.d(TAG, "updateGroup: onSuccess: " + object.toString());

                // The notification type of the success reply tells which request finished. A
                // member-property change goes on to remove the user, and a group removal records a
                // local control message.
                if (notificationType == NotificationParams.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
                    removeMember(mGroup.getId(), mAppController.getAppSettings().getUserInfo().getNick(), true);
                } else if (notificationType == NotificationParams.NotificationType.NOTIFICATION_REMOVE_GROUP) {
                    mAppController.loadGroupInfo(mGroup.getId());

                    // The control message is saved locally and pushed to notification listeners,
                    // so open chat screens and this list pick it up.
                    String msg = String.format(Locale.getDefault(), "%s %s %s",
                            getString(R.string.you),
                            getString(R.string.removed),
                            getString(R.string.the_group)
                    );

                    ChatMessage chatMessage = new ChatMessage.Builder()
                            .setMessage(msg)
                            .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL.ordinal())
                            .setGroupMessage(true)
                            .setTargetUser(mGroup.getId())
                            .setSender(mAppController.getAppSettings().getUserInfo().getNick())
                            .setTimestamp(AppController.getInstance().getCurrentTimeMillis())
                            .build();
                    chatMessage.save();

                    mAppController.notifyOnNotificationListeners(chatMessage.toNotificationParams());

                    mAppController.loadGroupInfo(mGroup.getId(), chatMessage.toNotificationParams());
                }
            }

            @Override
            public void onError(@Nullable ResponseError error,
                                @Nullable Object object, NotificationParams.NotificationType notificationType) {

                // An error body is read as a JSON array of field/cause objects. A "not found"
                // cause on "id" marks the group locked locally. The list is then reloaded on the
                // UI thread, so the menu offers "Excluir" and no longer offers leaving.
                if (object != null) {
                    try {
                        JSONArray response = new JSONArray((String) object);
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            if (obj.has("field") && obj.has("cause") &&
                                    obj.getString("cause").equals("not found") &&
                                    obj.getString("field").equals("id")) {
                                MyDatabaseHelper.getInstance().setGroupLocked(mGroup.getId(), true);
                                try {
                                    // getActivity() is null once the fragment is detached; the
                                    // resulting exception is caught and the reload is skipped.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadConversationList();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        List<MyUser> groupMembers = MyDatabaseHelper.getInstance().getAllGroupUsers(mGroup.getId());

        if (mGroup.isOwner() && groupMembers.size() > 1) {
            int i = 0;
            // Members are scanned in stored order. The first nick that differs from the current
            // user's nick, ignoring case, becomes the new master admin.
            String newMasterAdmin = groupMembers.get(i).getNick();

            // Get the next master admin
            while (newMasterAdmin.equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick())) {
                i++;
                newMasterAdmin = groupMembers.get(i).getNick();
            }

            // Transfer group master to next admin
            mAppController.getMyServicesController().changeGroupMemberPropperty(
                    mGroup.getId(), newMasterAdmin, true, true, leaveGroupListener);
        } else if (mGroup.isOwner() && groupMembers.size() <= 1) {
            // Delete group, as master is alone in the group
            mAppController.getMyServicesController().removeGroup(mGroup.getId(), leaveGroupListener);
        } else
            removeMember(mGroup.getId(), mAppController.getAppSettings().getUserInfo().getNick(), true);
    }

    /**
     * On success this stores a "you left the group" control message and notifies listeners. On
     * error it only reloads the group info.
     */
    private void removeMember(final String mGroupId, String memberNick, boolean actionBySelf) {
        ResponseListener removeGroupMemberListener = new ResponseListener() {
            @Override
            public void onSuccess(Object object, NotificationParams.NotificationType notificationType) throws JSONException {
                if (AppController.DEBUG)
                    Log.d(TAG, "updateGroup: onSuccess: " + object.toString());

                mAppController.loadGroupInfo(mGroupId);

                String msg = String.format(Locale.getDefault(), "%s %s %s",
                        getString(R.string.you),
                        getString(R.string.leave),
                        getString(R.string.of_group)
                );

                ChatMessage chatMessage = new ChatMessage.Builder()
                        .setMessage(msg)
                        .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL.ordinal())
                        .setGroupMessage(true)
                        .setTargetUser(mGroupId)
                        .setSender(mAppController.getAppSettings().getUserInfo().getNick())
                        .setTimestamp(AppController.getInstance().getCurrentTimeMillis())
                        .build();
                chatMessage.save();

                mAppController.notifyOnNotificationListeners(chatMessage.toNotificationParams());
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object object, NotificationParams.NotificationType notificationType) {
                mAppController.loadGroupInfo(mGroupId);
            }
        };

        mAppController.getMyServicesController().removeGroupMember(mGroupId, memberNick, removeGroupMemberListener);
    }
}
