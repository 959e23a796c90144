/*
 * Shows the stored invites (friend requests, channel invites, audio and video calls) as a
 * refreshable, filterable list and turns taps into actions. loadInviteList reads the database
 * through getInviteList, which sorts the rows and starts a name and avatar lookup for each one; it
 * then replaces inviteList and completeInviteList and refreshes InviteListAdapter. Tapping a row
 * marks it read, cancels its system notification, and then either opens a profile or broadcasts a
 * channel entry request. The invite that was tapped is kept in AppController so that onResume can
 * show a follow-up dialog once. applyFilter narrows the list by type and reloads it; setFilter
 * narrows the loaded list by text.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Group;
import tv.ip.my.model.Invite;
import tv.ip.my.model.MyUser;
import tv.ip.platform.NotificationParams;

public class NotificationListFragment extends Fragment {

    private static final String TAG = "NotificationListFrag";
    /**
     * Type filters chosen through applyFilter. getInviteList maps FRIEND to type 4, CALL to types
     * 2 and 3, and LIVE to type 1; ALL reads every invite.
     */
    public enum FilterType {ALL, CALL, LIVE, FRIEND}

    private ListView listView;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Rows the adapter currently shows. Each load replaces it with a fresh database list, and the
     * text filter later replaces it with its own result list.
     */
    private List<Invite> inviteList;
    /**
     * Unfiltered copy of the last load, which the text filter searches. It is cleared and refilled
     * in place rather than reassigned, so the filter always reads the current list.
     */
    private List<Invite> completeInviteList;
    private InviteListAdapter adp;

    /**
     * SharedPreferences file that holds the password of the last channel invite tapped.
     */
    private static final String PREFS_NAME = "MyIPTVPrefsFile";

    /**
     * At most one invite dialog is kept here, so showInviteDialog can dismiss an old one before
     * building the next.
     */
    private AlertDialog mAlertDialog;
    /**
     * Kept across reloads, so a swipe refresh or a deletion reloads with the same type filter.
     */
    private FilterType currentFilter = FilterType.ALL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Moves every invite with status 1 to status 2 before the list first loads. The adapter
        // shows the badge for both values, so these rows stay marked until a tap sets status 3.
        MyDatabaseHelper.getInstance().setAllInviteStatusFromTo(1, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);
        // Needed for onCreateContextMenu to be called on a long press of a row.
        registerForContextMenu(listView);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // A swipe reloads from the database, so the list picks up invites stored since the last
        // load.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadInviteList();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.accentColor);
        // Empty lists let the adapter report zero rows until the first delayed load fills them.
        inviteList = new ArrayList<>();
        completeInviteList = new ArrayList<>();
        adp = new InviteListAdapter();
        listView.setAdapter(adp);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes inviteList, which is the same list the adapter draws, so a
                // text-filtered list still resolves to the row that was tapped.
                Invite invite = inviteList.get(position);
                MyDatabaseHelper.getInstance().setInviteStatus(invite.getId(), 3);
                //When an invite is pressed, its notification must be removed
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification posted under the hash code of the invite id. Code that
                // posts these notifications must use that same number, or the notification stays.
                notificationManager.cancel(invite.getId().hashCode());
                // type 4: friend request
                if (invite.getType() == 4)
                    ((MyNotificationListActivity) getActivity()).showProfile(invite.getSource());
                else {

                    // Only invites that carry a password overwrite "last_password"; the others
                    // leave the previously stored value in place.
                    if(invite.getPassword() != null){
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFS_NAME, 0).edit();
                        editor.putString("last_password", invite.getPassword()); // value to store
                        editor.apply();
                    }

                    //set Audio Only when entering an audio call (type 2)
                    if(invite.getType() == 2){
                        // Audio mode and camera are set before the broadcast, so whoever handles
                        // the channel request sees the mode that matches the invite type. Type 2
                        // gives audio only with the camera off; any other type gives video.
                        AppController.getInstance().setAudioOnly(true);
                        AppController.getInstance().setCameraEnabled(false);
                    }
                    else{
                        AppController.getInstance().setAudioOnly(false);
                        AppController.getInstance().setCameraEnabled(true);
                    }

                    //store last invite clicked so the dialog can be recreated on resume
                    AppController.getInstance().setLastInviteClicked(invite);

                    // Channel entry is requested through a local broadcast carrying only the
                    // channel, and the receiver acts on it. The stored invite lets onResume follow
                    // up afterwards.
                    Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
                    intent.putExtra("EXTRA_CHANNEL", invite.getChannel());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Reloads on every resume, so invites added or removed while another screen was in front
        // show up.
        loadInviteList();

        // if last invite clicked is set, then recreate the dialog
        if(AppController.getInstance().getLastInviteClicked()!=null){
            // The dialog is shown and the stored invite is then cleared, so it appears once per
            // tap and not on every later resume.
            showInviteDialog(AppController.getInstance().getLastInviteClicked());
            AppController.getInstance().setLastInviteClicked(null);
        }
    }

    /**
     * Reads invites for currentFilter, orders them, and resolves display names and avatars. Called
     * from the delayed runnable in loadInviteList.
     */
    private List<Invite> getInviteList() {
        Log.d(TAG, "getInviteList");

        List<Invite> list;
        if (currentFilter == FilterType.ALL)
            list = MyDatabaseHelper.getInstance().getAllInvites();
        else if (currentFilter == FilterType.FRIEND)
            list = MyDatabaseHelper.getInstance().getAllInvitesFromType(4);
        else if (currentFilter == FilterType.CALL) {
            // CALL merges audio and video invites. The sort below orders the combined list, so the
            // order of the two reads does not matter.
            list = MyDatabaseHelper.getInstance().getAllInvitesFromType(2);
            list.addAll(MyDatabaseHelper.getInstance().getAllInvitesFromType(3));
        } else if (currentFilter == FilterType.LIVE)
            list = MyDatabaseHelper.getInstance().getAllInvitesFromType(1);
        else
            list = MyDatabaseHelper.getInstance().getAllInvites();

        // newest first, ties ordered by source
        Collections.sort(list, new Comparator<Invite>() {
            @Override
            public int compare(Invite o1, Invite o2) {
                // Larger timestamps come first. For example, 200 sorts before 100. Equal
                // timestamps fall back to a case-insensitive source comparison, so "bob" comes
                // before "Carl".
                if (o1.getTimestamp() < o2.getTimestamp())
                    return 1;
                else if (o1.getTimestamp() > o2.getTimestamp())
                    return -1;
                else
                    return o1.getSource().toLowerCase().compareTo(o2.getSource().toLowerCase());
            }
        });


        // Each load may start one profile request for every invite whose user lacks a name or an
        // avatar. The names set here are seen by the adapter once it is notified.
        for (Invite invite : list) {
            updateUserInfo(invite);
        }
        return list;
    }

    /**
     * Shows the refresh indicator and swaps in fresh data 200 ms later on the thread that created
     * the Handler. Both lists change in the same runnable, so the adapter and the filter see the
     * same load.
     */
    private void loadInviteList() {
        Log.d(TAG, "loadInviteList");

        try {
            swipeContainer.setRefreshing(true);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The new list drops any text filter until setFilter runs again.
                    inviteList = getInviteList();
                    completeInviteList.clear();
                    completeInviteList.addAll(inviteList);
                    adp.notifyDataSetChanged();
                    swipeContainer.setRefreshing(false);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds two items to a row's context menu: one deletes that invite and the other deletes all
     * invites. Each also clears the matching system notifications and reloads.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == R.id.list_view) {
            ListView myListView = (ListView) view;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // getItemAtPosition goes through the adapter's getItem, so it returns the invite from
            // inviteList that was long-pressed.
            final Invite invite = (Invite) myListView.getItemAtPosition(info.position);
            //TODO: use of strings
            MenuItem myItem = menu.add("Excluir");

            myItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The invite is removed from the database first, so the reload that follows no
                    // longer returns it.
                    MyDatabaseHelper.getInstance().removeInvite(invite.getId());
                    //When an invite is deleted, its notification must be removed
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(invite.getId().hashCode());
                    loadInviteList();
                    // Returning false lets the menu continue its normal click handling after this
                    // listener.
                    return false;
                }
            });

            MenuItem myItem2 = menu.add("Excluir tudo");

            myItem2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Clears every stored invite, then cancels every notification this app has
                    // posted, including ones not tied to invites.
                    MyDatabaseHelper.getInstance().clearAllInvites();
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    loadInviteList();
                    return false;
                }
            });
        }
    }

    /**
     * Text search over the loaded list, as opposed to applyFilter, which reloads by type. Before
     * onCreateView runs there is no adapter, and the call does nothing.
     */
    public void setFilter(CharSequence s) {
        Log.d(TAG, "setFilter");

        if (adp != null)
            adp.getFilter().filter(s);
    }

    /**
     * Shows the refresh indicator for 30 seconds. The work is posted to the view's own queue so it
     * runs after the layout is ready, and a Handler then clears it after 30000 ms.
     */
    private void setRefreshing() {
        Log.d(TAG, "setRefreshing");
        swipeContainer.postInvalidate();
        swipeContainer.post(new Runnable() {
            @Override
            public void run() {
                swipeContainer.setRefreshing(true);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.postInvalidate();
                        swipeContainer.setRefreshing(false);
                    }
                }, 30000);
            }
        });
    }

    /**
     * Builds the follow-up dialog for the invite tapped before the user left this screen. Type 1
     * gets only a close button; every other type also gets a button that starts a call back to the
     * source.
     */
    private void showInviteDialog(final Invite currentInvite) {

        Log.d(TAG, "showInviteDialog");

        // Dismissing first keeps an earlier dialog from staying on screen beneath the new one.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        //TODO: use of strings
        String title = "Chamada encerrada";
        String message = "A chamada que voc\u00ea tentou acessar est\u00e1 encerrada. Gostaria de retornar a liga\u00e7\u00e3o?";
        // type 1: channel invite
        if (currentInvite.getType() == 1) {
            title = "Transmiss\u00e3o encerrada";
            message = "A transmiss\u00e3o que voc\u00ea tentou acessar est\u00e1 encerrada.";
        }

        // The text set above applies to both branches; only the buttons differ.
        if (currentInvite.getType() != 1)
            mAlertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title).setMessage(message)
                    .setPositiveButton("Sim, retornar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            //set Audio Only when entering an audio call
                            if(currentInvite.getType() == 2){
                                AppController.getInstance().setAudioOnly(true);
                                AppController.getInstance().setCameraEnabled(false);
                            } else{ // else set video call
                                AppController.getInstance().setAudioOnly(false);
                                AppController.getInstance().setCameraEnabled(true);
                            }
                            // The call-back sets audio or video mode the same way the row tap
                            // does, and then calls the invite's source.
                            AppController.getInstance().createAndStartCall(getActivity(), currentInvite.getSource());
                        }
                    }).setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        else
            mAlertDialog = new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
    }

    /**
     * Fills in the invite's display name, and sometimes its avatar id (kept in extra), from the
     * stored user. If the stored user has no name or no avatar, it asks the server. Refreshes go
     * through notifyAdapterDataSetChanged, so a load with many invites triggers one redraw.
     */
    private void updateUserInfo(final Invite invite) {

        Log.d(TAG, "updateUserInfo");

        MyUser user = MyDatabaseHelper.getInstance().getUser(invite.getSource());
        // A user not in the database is handled as a new MyUser built from the source alone, which
        // sends it down the server lookup path.
        if(user == null){
            user = new MyUser(invite.getSource());
        }

        // For these users the nick is the display name, and the avatar is neither checked nor
        // fetched.
        if (user.isIrmUser()) {
            Log.d(TAG, "updateUserInfo isIrmUser");
            invite.setSourceName(user.getNick());
            notifyAdapterDataSetChanged();
        } else {
            Log.d(TAG, "updateUserInfo NOT isIrmUser");
            // The profile is fetched when either field is null or empty. For example, a user with
            // name "Ana" and an empty avatar id is fetched even though the name is already known.
            if (user.getName() == null || user.getName().isEmpty() || user.getAvatarId() == null || user.getAvatarId().isEmpty()) {
                Log.d(TAG, "updateUserInfo NOT hasName or NOT has avatar");
                final MyUser finalMyUser = user;
                ResponseListener responseListener = new ResponseListener() {
                    @Override
                    public void onSuccess(Object object, NotificationParams.NotificationType requestType) throws JSONException {
                        Log.d(TAG, "updateUserInfo NOT hasName or NOT has avatar response onSuccess");

                        JSONObject response = (JSONObject) object;
                        // Only a JSON object body is read, and only when it has "name". Any other
                        // reply leaves the invite and the database unchanged.
                        if (response.get("body").getClass() == JSONObject.class) {
                            JSONObject body = response.getJSONObject("body");
                            if (body.has("name")) {
                                String newName = body.getString("name");

                                finalMyUser.setName(newName);

                                String avatarId = null;
                                if(body.has("avatar_id")){
                                    avatarId = body.getString("avatar_id");
                                    finalMyUser.setAvatarId(avatarId);
                                }
                                // Persists the new name and avatar id so later loads find them
                                // without a request. When the reply has no "avatar_id", null is
                                // both stored and set as the invite's extra.
                                MyDatabaseHelper.getInstance().setBasicInfo(invite.getSource(), newName, avatarId);
                                invite.setExtra(avatarId);
                                invite.setSourceName(newName);

                                try {
                                    // The adapter notice is moved onto the UI thread. If the
                                    // fragment has been detached, getActivity fails, and the
                                    // exception is caught and logged.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyAdapterDataSetChanged();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(@Nullable ResponseError volleyError, @Nullable Object requestBody, NotificationParams.NotificationType requestType) {
                        Log.d(TAG, "updateUserInfo NOT hasName or NOT has avatar response onHttpError");
                        AppController.getInstance().parseServicesErrorMessages(volleyError, requestType, invite.getSource());
                    }
                };
                // The request runs asynchronously. Meanwhile the invite gets whatever partial data
                // is stored now, so a known name shows before the reply arrives.
                AppController.getInstance().getMyServicesController().getUserBasicProfile(invite.getSource(), responseListener);
                if (user.getName() != null && !user.getName().isEmpty())
                    invite.setSourceName(user.getName());
                if (user.getAvatarId() != null && !user.getAvatarId().isEmpty())
                    invite.setExtra(user.getAvatarId());
            } else {
                Log.d(TAG, "updateUserInfo hasName and has avatar");
                // Both fields are present, so the invite is filled from local data without a
                // request.
                invite.setExtra(user.getAvatarId());
                invite.setSourceName(user.getName());
                notifyAdapterDataSetChanged();
            }
        }
    }

    /**
     * Changing the type filter needs a database read, unlike setFilter, so the list is reloaded.
     */
    public void applyFilter(FilterType type) {
        Log.d(TAG, "applyFilter");

        currentFilter = type;
        loadInviteList();
    }

    /**
     * Caches the row's child views so that findViewById runs only when a row is first inflated,
     * not on every getView.
     */
    private static class Holder {
        TextView name;
        TextView lastMessage;
        TextView time;
        SimpleDraweeView avatar;
        ImageView iconBadge;
        View btnContainer;
        ImageButton btnConfirm;
        ImageButton btnDelete;
        ProgressBar progress;
        View lastMessageParent;
        ImageView iconAudio;
        ImageView iconVideo;
    }

    /**
     * The Handler and the runnable are kept as fields so that notifyAdapterDataSetChanged can
     * remove the pending runnable by reference.
     */
    Handler adapterDataSetChangedHandler = new Handler();
    Runnable adapterDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "adapterDataSetChangedRunnable run");
            if(adp != null) {
                adp.notifyDataSetChanged();
            }
        }
    };

    // coalesces repeated refresh requests into one notify after a delay
    private void notifyAdapterDataSetChanged() {
        Log.d(TAG, "notifyAdapterDataSetChanged");

        // Removing the pending runnable before posting again means that, for example, ten calls
        // within one second lead to a single notify about one second after the last call.
        adapterDataSetChangedHandler.removeCallbacks(adapterDataSetChangedRunnable);

        adapterDataSetChangedHandler.postDelayed(adapterDataSetChangedRunnable, 1000);
    }

    /**
     * Adapter over inviteList. Row positions serve as item ids, so ids change whenever the list is
     * reloaded or filtered.
     */
    private class InviteListAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            return inviteList.size();
        }

        @Override
        public Invite getItem(int position) {
            return inviteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Invite i = getItem(position);

            final Holder holder;
            // A recycled row already holds its Holder in its tag; only a new row is inflated and
            // looked up.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.conversation_list_row, null);

                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.listText);
                holder.lastMessage = (TextView) convertView.findViewById(R.id.listSubText);
                holder.time = (TextView) convertView.findViewById(R.id.txt_time);
                holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.listIcon);
                holder.iconBadge = (ImageView) convertView.findViewById(R.id.icon_badge_image);
                holder.btnContainer = (View) convertView.findViewById(R.id.btn_container);
                holder.btnConfirm = (ImageButton) convertView.findViewById(R.id.btn_confirm);
                holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btn_delete);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.lastMessageParent = convertView.findViewById(R.id.listSubTextHolder);
                holder.iconAudio = (ImageView) convertView.findViewById(R.id.img_audio);
                holder.iconVideo = (ImageView) convertView.findViewById(R.id.img_video);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Every visibility is reset first because rows are recycled. Without this, a row that
            // once showed a friend request would keep its buttons when reused for a call.
            holder.time.setVisibility(View.GONE);
            holder.iconBadge.setVisibility(View.GONE);
            holder.btnContainer.setVisibility(View.GONE);
            holder.btnConfirm.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
            holder.lastMessageParent.setVisibility(View.VISIBLE);
            holder.iconVideo.setVisibility(View.GONE);
            holder.iconAudio.setVisibility(View.GONE);

            // type 4: friend request
            if (i.getType() == 4) {
                holder.btnContainer.setVisibility(View.VISIBLE);
                holder.name.setText(R.string.friend_request);
                holder.lastMessage.setText(String.format("%s %s", getString(R.string.of), (i.getSourceName() == null || i.getSourceName().isEmpty()) ?
                        i.getSource() : i.getSourceName()));

                // Buttons inside a list row would otherwise take focus and stop taps on the row
                // itself from reaching onItemClick.
                holder.btnConfirm.setFocusable(false);
                holder.btnDelete.setFocusable(false);
                // Confirm hides both buttons and shows progress while the follow request runs. The
                // listener restores the buttons on error, or removes the invite and reloads on
                // success.
                holder.btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ResponseListener responseListener = new ResponseListener() {
                            @Override
                            public void onSuccess(Object requestBody, NotificationParams.NotificationType requestType) throws JSONException {
                                Log.d(TAG, "ResponseListener: onSuccess");
                                // Only a success reply for a follow request removes the invite; a
                                // success for any other request type leaves the row with its
                                // progress showing.
                                if (requestType == NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW) {
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                holder.progress.setVisibility(View.GONE);
                                                // The row is removed only after the server accepts
                                                // the follow, so a failed request keeps the request
                                                // in the list.
                                                MyDatabaseHelper.getInstance().removeInvite(i.getId());
                                                loadInviteList();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onError(@Nullable ResponseError volleyError, @Nullable Object requestBody, NotificationParams.NotificationType requestType) {
                                Log.d(TAG, "ResponseListener: onHttpError");
                                try {
                                    // The holder is captured from this getView call. If the row
                                    // has been recycled by the time the reply arrives, the buttons
                                    // are restored on whichever invite the row now shows.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.btnConfirm.setVisibility(View.VISIBLE);
                                            holder.btnDelete.setVisibility(View.VISIBLE);
                                            holder.progress.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AppController.getInstance().parseServicesErrorMessages(volleyError, requestType, null);
                            }
                        };

                        // Hiding both buttons before the request keeps the same request from being
                        // sent twice by repeated taps.
                        holder.btnConfirm.setVisibility(View.GONE);
                        holder.btnDelete.setVisibility(View.GONE);
                        holder.progress.setVisibility(View.VISIBLE);
                        AppController.getInstance().getMyServicesController().setUserFollow(i.getSource(), true, false, responseListener);
                    }
                });

                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining only deletes the local invite; no server request is made.
                        MyDatabaseHelper.getInstance().removeInvite(i.getId());
                        loadInviteList();
                    }
                });
            } else if (i.getType() == 1) {
                // channel invite
                holder.time.setVisibility(View.VISIBLE);
                holder.iconBadge.setVisibility(View.VISIBLE);
                holder.name.setText(String.format("%s %s %s", getString(R.string.Invite), getString(R.string.of), (i.getSourceName() == null || i.getSourceName().isEmpty()) ? i.getSource() : i.getSourceName()));
                holder.lastMessage.setText(String.format("%s: %s", getString(R.string.Channel), i.getTopic()));
            } else if (i.getType() == 2 || i.getType() == 3) {
                // audio (2) or video (3) call
                holder.time.setVisibility(View.VISIBLE);
                holder.iconBadge.setVisibility(View.VISIBLE);
                if(i.getType() == 2)
                    holder.iconAudio.setVisibility(View.VISIBLE);
                else if(i.getType() == 3)
                    holder.iconVideo.setVisibility(View.VISIBLE);

                holder.name.setText(String.format("%s", (i.getSourceName() == null || i.getSourceName().isEmpty()) ? i.getSource() : i.getSourceName()));
                // Group calls show the group name as the second line. If the group is not found,
                // that line keeps whatever text the row last held, while calls outside a group
                // hide the line.
                if(i.isGroup()){
                    Group group = MyDatabaseHelper.getInstance().getGroup(i.getGroupId());
                    if(group != null) {
                        holder.lastMessage.setText(String.format("%s: %s", getString(R.string.Group), group.getName()));
                    }
                } else{
                    holder.lastMessageParent.setVisibility(View.GONE);
                }
            }

            // Compares against the start of the current day. An invite from before today shows a
            // short date, and one from today shows a clock time.
            long today = AppController.getStartTimeOfDay(System.currentTimeMillis());

            // The time is formatted for every row, even friend requests, where the time view stays
            // hidden.
            if (i.getTimestampWithOffset() < today) {
                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                holder.time.setText(format.format(i.getTimestampWithOffset()));
            } else {
                String formatString = "hh:mm a";
                if(android.text.format.DateFormat.is24HourFormat(getContext())) {
                    formatString = "HH:mm";
                    // On API level 17 and lower the 24-hour pattern becomes "kk:mm".
                    if (Build.VERSION.SDK_INT <= 17) {
                        formatString = "kk:mm";
                    }
                }
                holder.time.setText(android.text.format.DateFormat.format(formatString, i.getTimestampWithOffset()));
            }
            // This overrides the badge set by the type branches. Only statuses 1 and 2 show it, so
            // a tapped invite, set to status 3, loses its badge.
            if(i.getStatus() == 2 || i.getStatus() == 1)
                holder.iconBadge.setVisibility(View.VISIBLE);
            else
                holder.iconBadge.setVisibility(View.GONE);

            // Group invites use the group's thumbnail; all others use the thumbnail of the source
            // user.
            if(i.isGroup()){
                holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getGroupAvatarThumbUri(i.getGroupId())));
            }else {
                holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(i.getSource())));
            }

            return convertView;
        }

        /**
         * Searches completeInviteList, so repeated searches always start from the full load and
         * not from the previous result.
         */
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence ch) {

                FilterResults filterResults = new FilterResults();
                ArrayList<Invite> tempList = new ArrayList<>();
                if (ch != null && completeInviteList != null) {
                    int len = completeInviteList.size();
                    for (int i = 0; i < len; i++) {
                        Invite invite = completeInviteList.get(i);
                        // Case-insensitive substring match on the source or, when set, the display
                        // name. For example, "ana" matches the source "Mariana" and the name
                        // "ANA".
                        if (invite.getSource().toLowerCase().contains(ch.toString().toLowerCase())
                                || (invite.getSourceName() != null && invite.getSourceName().toLowerCase().contains(ch.toString().toLowerCase()))) {
                            tempList.add(invite);
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    // A null constraint returns the full list itself, not a copy, so inviteList
                    // then points at completeInviteList.
                    filterResults.values = completeInviteList;
                    filterResults.count = completeInviteList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults swaps the list that getCount and getItem read, so the next layout
                // pass draws only the matches.
                inviteList = (ArrayList<Invite>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // No matches marks the data invalid instead of just changed, and the list view
                    // then treats its rows as no longer valid.
                    notifyDataSetInvalidated();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return myFilter;
        }
    }
}
