/*
 * Shows a paged list of nearby users with name, nick, avatar and distance, and opens a profile
 * fragment when a row, its title or its avatar is tapped. onCreate wires the views and calls
 * initList, which binds the adapter to the shared nearbyUsers list and starts the first load
 * through reloadUsers. Each load goes through requestUsers, which asks for 30 users from offset
 * page * 30 and appends the parsed result to nearbyUsers on the UI thread. Scrolling to the end
 * bumps page for the next request, while swipe-to-refresh resets to page 0.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Locale;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.chat.ui.ProfileFragment;
import app.model.Contact;
import app.model.User;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class MyNearbyUserList extends BaseActivity {

    public ListView listView;

    public ArrayList<User> nearbyUsers;
    public NearbyUserAdapter adapter;
    /**
     * Zero-based page index; requestUsers turns it into the query offset as page * 30.
     */
    public int page = 0;
    /**
     * Row count at which the last next-page request fired, so repeated scroll callbacks at the
     * same end do not request the same page twice.
     */
    public int lastLoadedEnd = 0;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;

    /**
     * Does nothing when not logged in. The fragment is added over R.id.root rather than replacing
     * it, so the list stays underneath, and the back-stack entry lets onBackPressed close it
     * before the activity.
     */
    public void openProfile(String nick) {
        if (!AppController.instance.isLoggedIn()) return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ProfileFragment masFragment = ProfileFragment.newInstance(nick);
        transaction.add(R.id.root, masFragment);
        transaction.addToBackStack("profile_fragment");
        transaction.commit();
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class UserRowHolder {
        public TextView titleText;
        public TextView subtitleText;
        public TextView infoText;

        public SimpleDraweeView avatarView;
    }

    /**
     * Backed directly by nearbyUsers, so changes to that list show up after notifyDataSetChanged.
     */
    public class NearbyUserAdapter extends ArrayAdapter<User> implements Filterable {

        public NearbyUserAdapter(Context context, ArrayList<User> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Get the data item for this position
            final User user = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            UserRowHolder holder;
            // A null convertView means a fresh row, which is inflated and tagged with a new
            // holder; otherwise the recycled row's holder is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.person_list_row, parent, false);
                holder = new UserRowHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.listText);
                holder.subtitleText = (TextView) convertView.findViewById(R.id.listSubText);
                holder.infoText = (TextView) convertView.findViewById(R.id.txt_info);
                holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.listIcon);
                convertView.setTag(holder);
            } else {
                holder = (UserRowHolder) convertView.getTag();
            }

            holder.titleText.setText(user.getDisplayName());
            holder.subtitleText.setText(user.nick);
            holder.subtitleText.setVisibility(View.VISIBLE);
            // Listeners are set again on every bind because a recycled row may now show a
            // different user; each closure captures this position's user.
            holder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(user.nick);
                }
            });

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(user.nick);
                }
            });

            holder.avatarView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(user.nick)));

            holder.infoText.setVisibility(View.VISIBLE);
            long dist = 0;
            // Distances below 1 are shown in meters, rounded up to the next 100: 0.23 gives
            // ceil(2.3) = 3, so "a 300 m". Exactly 0 shows 100 m.
            if (user.ratio < 1) {
                if (user.ratio == 0) {
                    dist = 100;
                } else
                    dist = ((int) Math.ceil((user.ratio * 10))) * 100;

                holder.infoText.setText(String.format("a %d m", dist));
            } else {
                // From 1 upward the value is truncated to whole kilometers, so 2.7 shows "a 2 km".
                dist = (int) user.ratio;
                holder.infoText.setText(String.format("a %d km", dist));
            }
            return convertView;
        }
    }

    @Override
    public void onResumeHook() {

    }

    /**
     * The layout must be set before the findViewById calls. initList runs last, after swipeRefresh
     * and progressBar exist, because reloadUsers uses both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nearby_user_list);

        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progress_bottom);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadUsers();
            }
        });
        // Scheme colors for animation
        swipeRefresh.setColorSchemeResources(
                R.color.accentColor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.look_around);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        initList();
    }

    /**
     * Resets to page 0 and empties the list before requesting, so a refresh replaces the old rows
     * instead of appending to them. The swipe spinner replaces the bottom progress bar during a
     * full reload.
     */
    public void reloadUsers() {
        Log.d("EARCHLOG", "clearSearch");
        page = 0;
        nearbyUsers.clear();
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
        requestUsers();

        setLoading(true);
    }

    /**
     * The list and adapter must exist before reloadUsers, which clears nearbyUsers and notifies
     * the adapter.
     */
    private void initList() {
        Log.d("EARCHLOG", "initList");

        nearbyUsers = new ArrayList<User>();
        adapter = new NearbyUserAdapter(this, nearbyUsers);

        // Attach the adapter to a ListView
        listView.setAdapter(adapter);

        reloadUsers();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Contact contact = adapter.getItem(i);
                openProfile(contact.nick);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when the last row is visible, at least one full page of 30 is loaded,
                // and this end position differs from the last trigger. Example: 30 rows with rows
                // 22–29 visible gives 22 + 8 = 30, so page 1 is requested and lastLoadedEnd
                // becomes 30; later scroll events at 30 are ignored until more rows arrive.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount >= 30 && lastLoadedEnd != (firstVisibleItem + visibleItemCount)) {
                    lastLoadedEnd = firstVisibleItem + visibleItemCount;
                    listView.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
                    page++;
                    requestUsers();
                    progressBar.setVisibility(View.VISIBLE);
                    // Leaves 60dp of bottom padding while the bottom progress bar is shown for the
                    // next page.
                    listView.setPadding(0, 0, 0, (int) (60 * getResources().getDisplayMetrics().density));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CALLLOG", "MyUserListActivity: onResume");
        // While a channel is open and not minimized, the activity closes itself on resume.
        if (controller.channelName != null && !controller.channelMinimized) {
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
            return;
        }
    }

    /**
     * Builds the response callback, then sends the near-user query for the current page. Without a
     * device id or auth token, it calls onAuthRequired instead and sends nothing. The refresh
     * spinner then clears only through the 30-second timer in setLoading.
     */
    public final void requestUsers() {
        Log.d("EARCHLOG", "requestUserQuery");
        JsonResponseCallback callback_status = new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ChatNotification.NotificationType notificationType) throws JSONException {
                Log.d("EARCHLOG", "requestUserQuery: onSuccess");
                // A missing or non-array "body" makes getJSONArray throw out of onSuccess, so
                // nothing is appended.
                final JSONArray body = ((JSONObject) response).getJSONArray("body");
                final ArrayList<User> loadedUsers = new ArrayList<User>();
                if (body != null) {
                    for (int i = 0; i < body.length(); ++i) {
                        // The try is per entry, so an entry without "nick" is logged and skipped
                        // while the others still load.
                        try {
                            JSONObject jsonObject = body.getJSONObject(i);
                            if (jsonObject != null) {
                                User user = new User(jsonObject.getString("nick"));
                                // Falls back to the nick when no name is sent, so the row title is
                                // never empty for that reason.
                                user.name = jsonObject.has("name") ? jsonObject.getString("name") : user.nick;
                                if (jsonObject.has("distance"))
                                    user.ratio = jsonObject.getDouble("distance");

                                if (jsonObject.has("avatar_id"))
                                    user.avatarId = jsonObject.getString("avatar_id");

                                loadedUsers.add(user);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("EARCHLOG", "requestUserQuery: onSuccess: response != null");
                    // The adapter's list and the views are changed only inside this Runnable on
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty page means nothing more to load, so the bottom padding
                            // shrinks back to 16dp.
                            if (body.length() == 0) {
                                Log.d("EARCHLOG", "requestUserQuery: onSuccess: length == 0");
                                listView.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
                            }
                            nearbyUsers.addAll(loadedUsers);
                            adapter.notifyDataSetChanged();
                            setLoading(false);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        NotificationController notifications = controller.notificationController;
        // For example, page 2 gives skip = 60, and the request covers users 60 through 89.
        int skip = page * 30;
        String deviceId = notifications.deviceId2;
        if (deviceId != null && notifications.authToken != null) {
            // Locale.ENGLISH keeps the numbers in the path as ASCII digits whatever the device
            // locale is.
            notifications.sendGet(String.format(Locale.ENGLISH, "/device/%s/user?near=true&limit=%d&skip=%d", deviceId, 30, skip),
                    ChatNotification.NotificationType.NOTIFICATION_QUERY_USER, callback_status);
        } else {
            notifications.listener.onAuthRequired();
        }
    }

    /**
     * Routes the shared notification events to the base activity's handlers. The
     * NOTIFICATION_QUERY_USER case in onItemSaved takes no action, since results for this screen
     * arrive through the callback in requestUsers.
     */
    @Override
    public EmptyCallbackListener createCallbackListener() {
        return new EmptyCallbackListener(this) {
            @Override
            public void onNetworkLost() {
                onMasAuthMissing();
            }

            @Override
            public void onProfileLoaded(ChatNotification notification) {
                handleMasRequestCompleted(notification);
            }

            @Override
            public void onItemSaved(ChatNotification notification) {
                if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_QUERY_USER) {
                }
            }

            @Override
            public void onSettingsChanged(boolean visibility, boolean scaleChanged, String scaleMode) {
                showPlayerFragment(visibility, scaleChanged, scaleMode, true);
            }

            @Override
            public void onWaitStart() {
                showDeprecatedDialog();
            }


        };
    }

    @Override
    public void onBackPressed() {
        // An open profile fragment is popped first; the activity finishes only when the back stack
        // is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * For true, the spinner is turned on in a post so it runs after layout, and a timer started
     * then turns it off after 30 seconds. Because loading is true there, setRefreshing(!loading)
     * passes false. For false, the spinner stops at once.
     */
    public final void setLoading(final boolean loading) {
        if (loading) {
            swipeRefresh.postInvalidate();
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    // Created inside the posted Runnable on the UI thread, so this Handler uses
                    // the main looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.postInvalidate();
                            swipeRefresh.setRefreshing(!loading);
                        }
                    }, 30000);
                }
            });
        } else {
            swipeRefresh.postInvalidate();
            swipeRefresh.setRefreshing(false);
        }
    }
}
