package app.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.call.audio.AppController;
import app.model.ChatMessage2;
import app.model.GroupInfo;
import app.model.User;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.ChatNotification.NotificationStatus;

import tv.ip.mano.R;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;

/**
 * One row per conversation, filtered by the search text; resume and pull to refresh reload it from
 * ChatDatabase.
 */
public class ConversationListFragment extends ControllerFragment {

    static final String TAG = "ConversationListFrag";
    public ListView listView;
    public SwipeRefreshLayout swipeContainer;
    public ConversationAdapter adapter;
    /**
     * conversations is what the adapter shows: allConversations filtered by filterText. Clicks and
     * the context menu index into it.
     */
    public List<ChatMessage2> conversations = new ArrayList<>();
    public List<ChatMessage2> allConversations = new ArrayList<>();
    public String filterText = "";

    public Handler refreshHandler = new Handler();
    /**
     * Redraws rows without reloading; status changes are already written into the shown items.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        listView = view.findViewById(R.id.list_view);
        registerForContextMenu(listView);

        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadConversationList();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.accentColor);

        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ChatMessage2 conversation = conversations.get(position);
                Intent intent = new Intent(getContext(), MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", conversation.target);
                intent.putExtra("EXTRA_IS_GROUP", conversation.isGroup);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadConversationList();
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
            // Action 1 goes to the receiver of SEARCH_BAR_ACTIONS; the fragment does not show a
            // search bar itself.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (item.getItemId() == R.id.menu_new_group) {
            // the group profile with no extras creates a group
            startActivity(new Intent(getContext(), MyGroupProfileActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only rows of the conversation list get a menu.
        if (v.getId() != R.id.list_view) {
            return;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Read from the adapter, so the item is the filtered row that was pressed.
        final ChatMessage2 conversation = (ChatMessage2) ((ListView) v).getItemAtPosition(info.position);
        String action = "Excluir";
        // An unlocked group gets a leave entry, and its second entry becomes "Limpar"; private
        // chats and locked groups only get "Excluir".
        if (conversation.isGroup && !ChatDatabase.instance.isGroupLocked(conversation.target)) {
            action = "Limpar";
            menu.add("Sair do grupo").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    new AlertDialog.Builder(getActivity()).setTitle("Sair do grupo")
                            .setMessage("Deseja realmente sair do grupo selecionado?")
                            .setPositiveButton("Sim, sair!", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Looked up again on confirm; a group gone meanwhile is
                                    // skipped, yet the list still reloads.
                                    GroupInfo group = ChatDatabase.instance.getGroup(conversation.target);
                                    if (group != null) {
                                        leaveGroup(group);
                                    }
                                    dialog.dismiss();
                                    loadConversationList();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    // false leaves the click unconsumed, so onContextItemSelected may also receive
                    // it.
                    return false;
                }
            });
        }
        // The label is the action plus " conversa"; the listener gets the action string too.
        menu.add(action + " conversa").setOnMenuItemClickListener(new ConversationMenuItemListener(this, action, conversation));
    }

    public void loadConversationList() {
        if (AppController.DEBUG) {
            Log.d(TAG, "loadConversationList");
        }
        // Runs 50 ms later on the calling thread's looper; calls are not merged, and each one
        // reads the database.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A failed read is only printed; the shown list stays as it was.
                try {
                    allConversations = ChatDatabase.instance.getConversations();
                    // The stored filter is applied again so a reload keeps the search.
                    filterConversations(filterText);
                    swipeContainer.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    public void filterConversations(CharSequence s) {
        filterText = s.toString();
        swipeContainer.setEnabled(filterText.isEmpty());
        String query = filterText.toLowerCase();
        List<ChatMessage2> list = new ArrayList<>();
        for (ChatMessage2 conversation : allConversations) {
            String name = conversation.getDisplayName();
            // Case-insensitive substring match on the display name; private chats also match their
            // target, e.g. "an" matches target "XAN01". An empty query keeps everything.
            if (query.isEmpty() || (name != null && name.toLowerCase().contains(query))
                    || (!conversation.isGroup && conversation.target != null && conversation.target.toLowerCase().contains(query))) {
                list.add(conversation);
            }
        }
        // Replaced, not changed in place, so the adapter switches to the new list at once.
        conversations = list;
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws the rows once, 1000 ms after the last of a series of calls.
     */
    public void hide() {
        // coalesce bursts of change notifications into one refresh
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 1000L);
    }

    public void onMessageReceived(ChatNotification notification) {
        loadConversationList();
    }

    public void onMessageStatusChanged(long sequence, int status, boolean isAudioMessage) {
        // Items are shared with allConversations, so both see the change; only the first match is
        // updated.
        for (ChatMessage2 conversation : conversations) {
            if (conversation.sequence == sequence) {
                conversation.status = status;
                break;
            }
        }
        hide();
    }

    public final void leaveGroup(GroupInfo group) {
        GroupUpdateCallback callback = new GroupUpdateCallback(this, group);
        String selfId = controller.getOwnNick();
        // group.avatarUrl serves as the group id in every call here.
        List<User> members = ChatDatabase.instance.getGroupMembers(group.avatarUrl);
        if (group.isAdmin && members.size() > 1) {
            // hand ownership to the next member before leaving
            int i = 0;
            // Takes the first member whose nick is not this user's, ignoring case.
            while (members.get(i).nick.equalsIgnoreCase(selfId)) {
                i++;
            }
            controller.notificationController.setGroupMemberProperty(group.avatarUrl, members.get(i).nick, true, true, callback);
        } else if (group.isAdmin) {
            // An admin who is the last member removes the group instead.
            controller.notificationController.removeGroup(group.avatarUrl, callback);
        } else {
            removeSelfFromChat(group.avatarUrl, selfId);
        }
    }

    public void removeSelfFromChat(String groupId, String nick) {
        controller.notificationController.removeGroupMember(groupId, nick, new LeaveGroupCallback(this, groupId));
    }

    /**
     * Row views are found once per inflated row and kept in its tag.
     */
    public static class ViewHolder {
        public TextView name;
        public TextView lastMessage;
        public TextView time;
        public TextView badge;
        public SimpleDraweeView avatar;
        public ImageView muted;
        public ImageView failed, sending, serverReceived, clientReceived, read;
    }

    public class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessage2 c = conversations.get(position);
            ViewHolder vh;
            if (convertView == null) {
                // Rows are reused, so every field below is set on each call.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.conversation_list_row, null);
                vh = new ViewHolder();
                vh.name = convertView.findViewById(R.id.listText);
                vh.lastMessage = convertView.findViewById(R.id.listSubText);
                vh.time = convertView.findViewById(R.id.txt_time);
                vh.avatar = convertView.findViewById(R.id.listIcon);
                vh.badge = convertView.findViewById(R.id.txt_badge);
                vh.muted = convertView.findViewById(R.id.icon_muted);
                vh.failed = convertView.findViewById(R.id.icon_status_error);
                vh.sending = convertView.findViewById(R.id.icon_status_sending);
                vh.serverReceived = convertView.findViewById(R.id.icon_status_srv_rcv);
                vh.clientReceived = convertView.findViewById(R.id.icon_status_cli_rcv);
                vh.read = convertView.findViewById(R.id.icon_status_read);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.name.setText(c.getDisplayName());
            String text = c.text != null ? c.text : "";
            // In groups an incoming message shows its sender first, except kind 9.
            if (c.isGroup && !c.outgoing && c.nick != null && c.kind != 9) {
                text = c.nick + ": " + text;
            }
            // Typing and recording show only for private chats and replace the message text;
            // typing wins.
            boolean typing = !c.isGroup && controller.isUserTyping(c.target);
            boolean recording = !c.isGroup && controller.isUserRecording(c.target);
            if (typing) {
                text = getString(R.string.typing);
            } else if (recording) {
                text = getString(R.string.recording);
            }
            vh.lastMessage.setText(text);

            long ts = c.getSortKey();
            // Before today the short date is shown, otherwise the time in the device's 12 or 24
            // hour format.
            if (ts < AppController.startOfDay(System.currentTimeMillis())) {
                vh.time.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ts));
            } else {
                String format = android.text.format.DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mm a";
                vh.time.setText(android.text.format.DateFormat.format(format, ts));
            }

            // Capped at 99; Locale.ENGLISH keeps ASCII digits in any locale, and zero hides the
            // badge.
            int unread = Math.min(ChatDatabase.instance.countUnreadFrom(c.target), 99);
            vh.badge.setText(String.format(Locale.ENGLISH, "%d", unread));
            vh.badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            vh.muted.setVisibility(c.muted ? View.VISIBLE : View.GONE);

            // All status icons are hidden first, since a reused row may still show one.
            vh.failed.setVisibility(View.GONE);
            vh.sending.setVisibility(View.GONE);
            vh.serverReceived.setVisibility(View.GONE);
            vh.clientReceived.setVisibility(View.GONE);
            vh.read.setVisibility(View.GONE);
            // Status icons show only for outgoing messages, not while typing or recording is
            // shown, and never for kind 9.
            if (c.outgoing && !typing && !recording && c.kind != 9) {
                if (c.status == NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal()) {
                    vh.failed.setVisibility(View.VISIBLE);
                } else if (c.status <= NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal()) {
                    vh.sending.setVisibility(View.VISIBLE);
                } else if (c.status == NotificationStatus.NOTIFICATION_STATUS_SRVRCV.ordinal()) {
                    vh.serverReceived.setVisibility(View.VISIBLE);
                } else if (c.status == NotificationStatus.NOTIFICATION_STATUS_CLIRCV.ordinal()) {
                    vh.clientReceived.setVisibility(View.VISIBLE);
                } else if (c.status == NotificationStatus.NOTIFICATION_STATUS_READ.ordinal()) {
                    vh.read.setVisibility(View.VISIBLE);
                }
            }

            String iconUrl;
            if (c.isGroup) {
                iconUrl = AppController.instance.settings.getGroupAvatarThumbUrl(c.target);
            } else {
                iconUrl = AppController.instance.settings.getUserAvatarThumbUrl(c.target);
            }
            vh.avatar.setImageURI(Uri.parse(iconUrl));
            return convertView;
        }
    }
}
