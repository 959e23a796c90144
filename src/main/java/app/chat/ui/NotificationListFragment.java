/*
 * Shows stored invites and notifications in a pull-to-refresh list and sends each tap to the
 * screen for its media type. reloadInvites is the central path: after a 200 ms post it queries
 * ChatDatabase for the current InviteFilter, sorts the rows and fills display names from cached
 * users or profile requests. It then replaces visibleInvites, refills allInvites and notifies
 * NotificationAdapter. The adapter draws visibleInvites, while its text Filter narrows from
 * allInvites. onCreateView must run before any reload, because it creates the lists, the adapter
 * and the refresh layout that the reload touches.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.CallRequest;
import app.model.GroupInfo;
import app.model.User;
import app.util.ChatNotification.NotificationType;
import app.storage.ChatDatabase;
import tv.ip.mano.R;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.NotificationActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

public class NotificationListFragment extends androidx.fragment.app.Fragment {
    private static final String TAG = "NotificationListFrag";
    /**
     * Category used by reloadInvites to pick which database query runs; change it through
     * setFilter so the list reloads.
     */
    public InviteFilter filter = InviteFilter.ALL;
    public NotificationAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Dialog shown by onResume, kept so that a newer dialog can dismiss the previous one first.
     */
    public AlertDialog dialog;

    /**
     * Bound to the looper of the thread that constructs the fragment; scheduleAdapterRefresh posts
     * on it.
     */
    public Handler handler = new Handler();
    /**
     * Posted by scheduleAdapterRefresh to redraw rows once after name updates have settled; the
     * null check covers a run before onCreateView has built the adapter.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "adapterDataSetChangedRunnable run");
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };

    /**
     * Starts a video call once the requested permissions are granted; a denial does nothing.
     */
    public PermissionListener videoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> list) {}

        @Override
        public void onPermissionGranted() {
            startCall(NotificationListFragment.this, true);
        }
    };

    /**
     * Same as the video listener, but startCall gets false, so the call is audio only.
     */
    public PermissionListener audioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> list) {}

        @Override
        public void onPermissionGranted() {
            startCall(NotificationListFragment.this, false);
        }
    };

    /**
     * startCall reads this as the single callee when either permission listener fires.
     */
    public String userName;
    /**
     * Unfiltered copy of the last reload; the adapter's text filter always narrows from this list.
     */
    public List<CallRequest> allInvites;
    /**
     * Rows the adapter draws and item clicks index into; reloadInvites and filter results replace
     * it wholesale.
     */
    public List<CallRequest> visibleInvites;

    /**
     * Builds and runs a permission request for the given permission names, using the app's strings
     * for its texts and offering a button to open settings; the listener receives the grant or the
     * denial.
     */
    public static void checkPermissions(NotificationListFragment fragment, PermissionListener listener, String[] permissions) {
        new Permission(fragment.getContext()).setPermissionListener(listener).setPermissions(permissions).setGotoSettingButton(true)
                .setDeniedMessage(fragment.getResources().getString(R.string.permission_denied))
                .setRationaleConfirmText(fragment.getResources().getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(fragment.getResources().getString(R.string.permission_close_button_text))
                .setSettingMsgButton(fragment.getResources().getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class).check();
    }

    /**
     * Sets the controller's video and audio-only flags as opposites, then starts a call from the
     * fragment's activity to a one-element list holding userName. With video=false: videoEnabled
     * is false and audioOnly is true.
     */
    public static void startCall(NotificationListFragment fragment, boolean video) {
        AppController controller = AppController.instance;
        controller.videoEnabled = video;
        controller.audioOnly = !video;
        androidx.fragment.app.FragmentActivity activity = fragment.getActivity();
        String target = fragment.userName;
        ArrayList<String> users = new ArrayList<>();
        users.add(target);
        controller.startCall(activity, users);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Move invites from status 1 to status 2
        synchronized (ChatDatabase.instance) {
            SQLiteDatabase db = ChatDatabase.instance.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(2));
            String whereClause = "status=?";
            String[] whereArgs = new String[]{String.format("%d", Integer.valueOf(1))};
            db.update("my_invite", values, whereClause, whereArgs);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        ListView listView = v.findViewById(R.id.list_view);

        // Registers this fragment, so onCreateContextMenu runs on a long press of a row.
        listView.setOnCreateContextMenuListener(this);

        refreshLayout = v.findViewById(R.id.swipeContainer);
        // A pull-down gesture reruns the full reload, and the reload stops the spinner when its
        // runnable finishes.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadInvites();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.accentColor);

        // Both lists start empty, so the adapter reports zero rows until the first reload
        // completes.
        visibleInvites = new ArrayList();
        allInvites = new ArrayList();
        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Open the screen that matches the notification type
                CallRequest i = visibleInvites.get(position);
                // Marks the tapped invite status 3 and removes its system notification, whose id
                // is the hash code of the invite id.
                ChatDatabase.instance.setInviteStatus(i.id, 3);
                NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(i.id.hashCode());

                // Dispatch by media type: 1 enters a channel, 2 and 3 open a private conversation,
                // 4 opens the sender's profile, and 5 and 6 open a notification detail screen. Any
                // other value does nothing beyond the status update above.
                switch (i.mediaType) {
                    case 1: {
                        // A non-null password is saved as last_password in shared preferences
                        // before joining.
                        if (i.password != null) {
                            SharedPreferences sharedPref = getActivity().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("last_password", i.password);
                            editor.apply();
                        }

                        if (i.mediaType == 2) {
                            AppController.instance.videoEnabled = true;
                            AppController.instance.audioOnly = false;
                        } else {
                            AppController.instance.videoEnabled = false;
                            AppController.instance.audioOnly = true;
                        }

                        // The invite becomes the controller's pending invite, which onResume later
                        // reads to show its dialog; a local broadcast then asks a receiver to
                        // enter the invite's channel.
                        AppController.instance.pendingInvite = i;
                        Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
                        intent.putExtra("EXTRA_CHANNEL", i.channel);
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        break;
                    }
                    case 2:
                    case 3: {
                        Intent intent = new Intent(getContext(), MyPrivateMessageActivity.class);
                        // Group invites open the conversation by group id, all others by the
                        // sender id.
                        if (i.isGroup) {
                            intent.putExtra("EXTRA_TARGET_USER", i.groupId);
                        } else {
                            intent.putExtra("EXTRA_TARGET_USER", i.source);
                        }
                        startActivity(intent);
                        break;
                    }
                    case 4: {
                        // Show the sender's profile
                        MyNotificationListActivity ac = (MyNotificationListActivity) getActivity();
                        String source = i.source;
                        // Nothing opens while the controller reports no login.
                        if (!ac.controller.isLoggedIn()) {
                            break;
                        }
                        androidx.fragment.app.FragmentManager supportFragmentManager = ac.getSupportFragmentManager();
                        androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                        // The profile fragment is added over R.id.root and pushed on the back
                        // stack, so Back returns to this list; the keyboard is hidden afterwards.
                        transaction.add(R.id.root, ProfileFragment.newInstance(source));
                        transaction.addToBackStack("profile_fragment");
                        transaction.commit();
                        ((InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(ac.getWindow().getDecorView().getRootView()
                                        .getWindowToken(), 0);
                        break;
                    }
                    case 5:
                    case 6: {
                        // The detail screen receives only the invite id as EXTRA_ID.
                        Intent intent = new Intent(getContext(), NotificationActivity.class);
                        intent.putExtra("EXTRA_ID", i.id);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Reloads on every resume so that changes made on other screens appear.
        reloadInvites();

        // Let user know about call dropped
        CallRequest pendingInvite = AppController.instance.pendingInvite;
        // Any pending invite still set on resume produces one dialog; it is cleared at the end, so
        // the next resume shows nothing.
        if (pendingInvite != null) {
            Log.d(TAG, "showInviteDialog");
            // The previous dialog is dismissed first, so only one is tracked at a time.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            String title = getString(R.string.call_ended);
            String description = getString(R.string.call_ended_msg);
            if (pendingInvite.mediaType == 1) {
                title = getString(R.string.trasmission_ended);
                description = getString(R.string.trasmission_ended_msg);
            }

            AlertDialog.Builder dialogBuilder;
            // Type 1 uses the transmission texts and offers only Close; other types also offer
            // Yes, which hands the pending invite to a permission request listener.
            if (pendingInvite.mediaType == 1) {
                dialogBuilder = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(description)
                        .setNegativeButton(R.string.close, new DismissDialogListener3(this));
            } else {
                dialogBuilder = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(description)
                        .setPositiveButton(R.string.yes, new PermissionRequestListener(this, pendingInvite))
                        .setNegativeButton(R.string.close, new CancelDialogListener(this));
            }
            dialog = dialogBuilder.show();

            AppController.instance.pendingInvite = null;
        }
    }

    /**
     * Stores the filter and reloads at once; the new query runs after the reload's delay.
     */
    public void setFilter(InviteFilter filter) {
        Log.d(TAG, "applyFilter");
        this.filter = filter;
        reloadInvites();
    }

    /**
     * Clear current list and refill with latest
     */
    public final void reloadInvites() {
        Log.d(TAG, "loadInviteList");
        try {
            // The spinner shows immediately, but the query runs 200 ms later on a new Handler tied
            // to the calling thread's looper.
            refreshLayout.setRefreshing(true);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "getInviteList");
                    List<CallRequest> invites = null;
                    // CALL adds type 3 rows to the list returned for type 2, so that list must
                    // accept addAll. A filter value outside these four falls back to all invites.
                    if (filter == InviteFilter.ALL) {
                        invites = ChatDatabase.instance.getAllInvites();
                    } else if (filter == InviteFilter.FRIEND) {
                        invites = ChatDatabase.instance.getInvitesByType(4);
                    } else if (filter == InviteFilter.CALL) {
                        invites = ChatDatabase.instance.getInvitesByType(2);
                        List<CallRequest> audioInvites = ChatDatabase.instance.getInvitesByType(3);
                        invites.addAll(audioInvites);
                    } else if (filter == InviteFilter.LIVE) {
                        invites = ChatDatabase.instance.getInvitesByType(1);
                    } else {
                        invites = ChatDatabase.instance.getAllInvites();
                    }
                    // Rows are ordered by MessageRecencyComparator before names are filled in, and
                    // they are enriched in that order.
                    Collections.sort(invites, new MessageRecencyComparator(NotificationListFragment.this));
                    for (CallRequest i : invites) {
                        // Types 1 to 4 get a display name in callId; types 5 and 6 keep the callId
                        // read from the database.
                        if (i.mediaType == 2 || i.mediaType == 4 || i.mediaType == 1 || i.mediaType == 3) {
                            Log.d(TAG, "updateUserInfo");
                            User u = ChatDatabase.instance.getUser(i.source);
                            // An unknown sender becomes a new User holding only its id, which then
                            // goes through the same checks.
                            if (u == null) {
                                u = new User(i.source);
                            }

                            // Bots take their nick as callId without any network request.
                            if (u.isBot) {
                                Log.d(TAG, "updateUserInfo isIrmUser");
                                i.callId = u.nick;
                            } else {
                                Log.d(TAG, "updateUserInfo NOT isIrmUser");
                                if (u.isStale()) {
                                    Log.d(TAG, "updateUserInfo NOT hasName or NOT has avatar");
                                    // A stale user triggers a profile request. Meanwhile callId
                                    // takes the cached display name when it is non-empty, and
                                    // continue skips the coalesced refresh for this row.
                                    UserInfoResponseHandler responseListener = new UserInfoResponseHandler(NotificationListFragment.this, u, i);
                                    AppController.instance.notificationController.getUserProfile(i.source, responseListener);
                                    if (u.getDisplayName() != null && !u.getDisplayName().isEmpty()) {
                                        i.callId = u.getDisplayName();
                                    }
                                    if (u.name != null && !u.name.isEmpty()) {
                                    }
                                    // The response handler refreshes the list once the profile arrives
                                    continue;
                                } else {
                                    Log.d(TAG, "updateUserInfo hasName and has avatar");
                                    i.callId = u.getDisplayName();
                                }
                            }

                            // Each enriched row restarts the one-second coalescing timer, so
                            // several rows in one pass produce a single redraw.
                            scheduleAdapterRefresh();
                        }
                    }
                    // visibleInvites takes the new list and allInvites is refilled as a separate
                    // copy, so a later text filter starts from the full result.
                    visibleInvites = invites;

                    allInvites.clear();
                    allInvites.addAll(visibleInvites);
                    adapter.notifyDataSetChanged();
                    // The spinner stops only at the end of the posted runnable.
                    refreshLayout.setRefreshing(false);
                }
            }, 200);
        } catch (Exception e) {
            // Catches only exceptions thrown while posting; code inside the delayed runnable runs
            // outside this try.
            e.printStackTrace();
        }
    }

    /**
     * Coalesce adapter refreshes into a single one after a short delay
     */
    public final void scheduleAdapterRefresh() {
        Log.d(TAG, "notifyAdapterDataSetChanged");
        // Removing the pending runnable before posting again collapses calls that come close
        // together: calls at 0 ms and 600 ms give one run at 1600 ms.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 1000);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view gets menu items; the row comes from the long-pressed position.
        if (v.getId() == R.id.list_view) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ListView lv = (ListView) v;
            CallRequest request = (CallRequest) lv.getItemAtPosition(info.position);

            MenuItem m2 = menu.add(R.string.delete);
            m2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Delete removes one invite and its system notification, whose id is the hash
                    // of the invite id, then reloads; returning false leaves the event unconsumed.
                    ChatDatabase.instance.deleteInvite(request.id);
                    NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(request.id.hashCode());
                    reloadInvites();
                    return false;
                }
            });

            MenuItem m3 = menu.add(R.string.delete_all);
            m3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Delete all clears every stored invite and cancels all of the app's
                    // notifications before reloading.
                    ChatDatabase.instance.clearInvites();
                    NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancelAll();
                    reloadInvites();
                    return false;
                }
            });
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView time;
        public SimpleDraweeView icon;
        public ImageView audioIcon;
        public ImageView videoIcon;
        public ImageView badge;
        public View buttonContainer;
        public ImageButton confirmButton;
        public ImageButton deleteButton;
        public ProgressBar progress;
        public View subTextHolder;
    }

    /**
     * Choices for reloadInvites: ALL loads every invite, CALL types 2 and 3, LIVE type 1, FRIEND
     * type 4.
     */
    public enum InviteFilter {
        ALL, CALL, LIVE, FRIEND
    }

    /**
     * View adapter for ListView
     */
    public class NotificationAdapter extends BaseAdapter implements Filterable {
        /**
         * Text filter over allInvites that keeps rows whose sender id contains the constraint,
         * ignoring case: the constraint "ab" matches the source "xAByz". A null constraint returns
         * allInvites itself.
         */
        public Filter filter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<CallRequest> tmpList = new ArrayList();

                if (constraint == null || allInvites == null) {
                    results.values = allInvites;
                    results.count = allInvites.size();
                    return results;
                }

                int size = allInvites.size();

                for (int i = 0; i < size; i++) {
                    CallRequest user = allInvites.get(i);

                    if (user.source.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tmpList.add(user);
                    } else if (user.source.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tmpList.add(user);
                    }
                }

                results.values = tmpList;
                results.count = tmpList.size();
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // The results replace visibleInvites; an empty result invalidates the list instead
                // of only notifying a change.
                visibleInvites = (ArrayList<CallRequest>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        @Override
        public int getCount() {
            return visibleInvites.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleInvites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is reloaded or filtered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CallRequest request = visibleInvites.get(position);
            final ViewHolder vh;
            // A row is inflated once, and its holder is stored as the view's tag for later reuse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.conversation_list_row, null);

                vh = new ViewHolder();
                vh.title = convertView.findViewById(R.id.listText);
                vh.subtitle = convertView.findViewById(R.id.listSubText);
                vh.time = convertView.findViewById(R.id.txt_time);
                vh.icon = convertView.findViewById(R.id.listIcon);
                vh.badge = convertView.findViewById(R.id.icon_badge_image);
                vh.buttonContainer = convertView.findViewById(R.id.btn_container);
                vh.confirmButton = convertView.findViewById(R.id.btn_confirm);
                vh.deleteButton = convertView.findViewById(R.id.btn_delete);
                vh.progress = convertView.findViewById(R.id.progress);
                vh.subTextHolder = convertView.findViewById(R.id.listSubTextHolder);
                vh.audioIcon = convertView.findViewById(R.id.img_audio);
                vh.videoIcon = convertView.findViewById(R.id.img_video);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Every reused row is first reset to defaults, so visibility set for a previous
            // request type never carries over.
            vh.time.setVisibility(View.GONE);
            vh.badge.setVisibility(View.GONE);
            vh.buttonContainer.setVisibility(View.GONE);
            vh.confirmButton.setVisibility(View.VISIBLE);
            vh.deleteButton.setVisibility(View.VISIBLE);
            vh.progress.setVisibility(View.GONE);
            vh.subTextHolder.setVisibility(View.VISIBLE);
            vh.videoIcon.setVisibility(View.GONE);
            vh.audioIcon.setVisibility(View.GONE);

            // Friend requests (type 4) show the confirm and delete buttons and the sender's name,
            // preferring a non-empty callId over the raw source id.
            if (request.mediaType == 4) {
                vh.buttonContainer.setVisibility(View.VISIBLE);
                vh.title.setText(R.string.friend_request);
                String userName = (request.callId != null && !request.callId.isEmpty()) ? request.callId : request.source;
                vh.subtitle.setText(String.format("%s %s", getString(R.string.of), userName));

                // The buttons are made non-focusable so the row itself still receives list item
                // clicks.
                vh.confirmButton.setFocusable(false);
                vh.deleteButton.setFocusable(false);

                // Manage events
                final ViewHolder viewHolder = vh;
                // Confirm hides both buttons, shows the progress bar and asks the controller to
                // follow the sender. The callbacks move to the UI thread with runOnUiThread before
                // touching views.
                vh.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JsonResponseCallback responseListener = new JsonResponseCallback() {
                            @Override
                            public void onError(ApiException type, Object data, NotificationType nextNotification) {
                                Log.d(TAG, "ResponseListener: onHttpError");
                                // On error the buttons return and the spinner hides, then the
                                // controller handles the error. If getActivity returns null, the
                                // resulting exception is caught here.
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            viewHolder.confirmButton.setVisibility(View.VISIBLE);
                                            viewHolder.deleteButton.setVisibility(View.VISIBLE);
                                            viewHolder.progress.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AppController.instance.handleError(type, nextNotification, null);
                            }

                            @Override
                            public void onSuccess(Object data, NotificationType nextNotification) {
                                Log.d(TAG, "ResponseListener: onSuccess");
                                // Only a success whose next notification is
                                // NOTIFICATION_SET_FOLLOW deletes the invite and reloads; other
                                // successes change nothing here.
                                if (nextNotification == NotificationType.NOTIFICATION_SET_FOLLOW) {
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewHolder.progress.setVisibility(View.GONE);
                                                ChatDatabase.instance.deleteInvite(request.id);
                                                reloadInvites();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        viewHolder.confirmButton.setVisibility(View.GONE);
                        viewHolder.deleteButton.setVisibility(View.GONE);
                        viewHolder.progress.setVisibility(View.VISIBLE);

                        AppController.instance.notificationController.setUserFollowed(request.source, true, false, responseListener);
                    }
                });

                vh.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete removes the invite locally, with no server call, and reloads.
                        ChatDatabase.instance.deleteInvite(request.id);
                        reloadInvites();
                    }
                });
            } else if (request.mediaType == 1) {
                vh.time.setVisibility(View.VISIBLE);
                vh.badge.setVisibility(View.VISIBLE);
                // Live invites (type 1) show the inviter's name. The subtitle is the key, or when
                // the key is empty the channel with every "-p" removed: the channel "room-p" gives
                // "room".
                vh.title.setText(String.format("%s %s %s", getString(R.string.Invite), getString(R.string.of), (request.callId != null && !request.callId.isEmpty()) ? request.callId : request.source));
                String channel = request.key.isEmpty() ? request.channel.replace("-p", "") : request.key;
                vh.subtitle.setText(String.format("%s", channel));
            } else if (request.mediaType == 2 || request.mediaType == 3) {
                vh.time.setVisibility(View.VISIBLE);
                vh.badge.setVisibility(View.VISIBLE);

                // Type 2 rows show the audio icon, type 3 rows the video icon.
                if (request.mediaType == 2) {
                    vh.audioIcon.setVisibility(View.VISIBLE);
                } else if (request.mediaType == 3) {
                    vh.videoIcon.setVisibility(View.VISIBLE);
                }

                // One-to-one calls put the caller in the title and hide the subtitle; group calls
                // set the title to the stored group name when it is found and name the caller in
                // the subtitle.
                if (!request.isGroup) {
                    String userName = (request.callId != null && !request.callId.isEmpty()) ? request.callId : request.source;
                    vh.title.setText(String.format("%s", userName));
                    vh.subTextHolder.setVisibility(View.GONE);
                } else {
                    GroupInfo g = ChatDatabase.instance.getGroup(request.groupId);
                    if (g != null) {
                        vh.title.setText(String.format("%s", g.name));
                    }
                    String userName = (request.callId != null && !request.callId.isEmpty()) ? request.callId : request.source;
                    vh.subtitle.setText(String.format("%s", userName));
                }
            } else if (request.mediaType == 6 || request.mediaType == 5) {
                vh.time.setVisibility(View.VISIBLE);
                vh.badge.setVisibility(View.VISIBLE);
                // Types 5 and 6 show the stored key as the title and the message as the subtitle.
                vh.title.setText(request.key);
                vh.subtitle.setText(request.message);
            }

            // Different date formatting depending if was the same week or not
            CharSequence time;
            // Converts the current time with AppController.toLocalTime, then compares the
            // request's server time with it: an earlier server time shows a short date, an equal
            // or later one shows a clock time.
            long now = AppController.toLocalTime(System.currentTimeMillis());
            if (request.getServerTime() < now) {
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                time = df.format(Long.valueOf(request.getServerTime()));
            } else {
                String timeFormat;
                if (android.text.format.DateFormat.is24HourFormat(NotificationListFragment.this.getContext())) {
                    // On 24-hour devices the pattern uses kk on API 17 and below and HH above;
                    // other devices use a 12-hour pattern with AM/PM.
                    timeFormat = (Build.VERSION.SDK_INT <= 17) ? "kk:mm" : "HH:mm";
                } else {
                    timeFormat = "hh:mm a";
                }
                time = android.text.format.DateFormat.format(timeFormat, request.getServerTime());
            }
            vh.time.setText(time);

            // Flags 1 and 2 show the badge, overriding the visibility set per type above; any
            // other flag hides it.
            if (request.flags == 1 || request.flags == 2) {
                vh.badge.setVisibility(View.VISIBLE);
            } else {
                vh.badge.setVisibility(View.GONE);
            }

            String iconUrl;
            // The avatar thumbnail URL comes from the settings' group or user builder, chosen by
            // isGroup.
            if (request.isGroup) {
                iconUrl = AppController.instance.settings.getGroupAvatarThumbUrl(request.groupId);
            } else {
                iconUrl = AppController.instance.settings.getUserAvatarThumbUrl(request.source);
            }

            vh.icon.setImageURI(Uri.parse(iconUrl));
            return convertView;
        }

        @Override
        public android.widget.Filter getFilter() {
            return filter;
        }
    }
}
