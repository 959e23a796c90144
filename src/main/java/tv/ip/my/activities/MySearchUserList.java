/*
 * Searches users on the server and shows the matches in a paged list, from which a row opens a
 * profile fragment on top of the screen. Typing waits 2200 ms after the last change before it
 * sends a query, while the keyboard search action sends one at once. Both go through
 * queryRunnable, which resets paging and calls requestUserQuery, and the adapter shows whatever is
 * in the shared users list. Scrolling to the end asks for the next page with the same text. page,
 * lastItemIndex and users are shared by the scroll listener, queryRunnable and clearSearch.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.UserSearchCallback;
import app.call.audio.NotificationController;
import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.chat.ui.ProfileFragment;
import app.model.User;
import app.util.ChatNotification;

import tv.ip.mano.R;

public class MySearchUserList extends BaseActivity {

    /**
     * Runs queryRunnable on the UI thread, either delayed for typing or posted at once for the
     * search key.
     */
    public Handler handler = new Handler();
    /**
     * Zero-based index of the result page being asked for; requestUserQuery turns it into the skip
     * offset.
     */
    public int page = 0;
    private static final int kPageSize = 30;

    public EditText searchInput;
    public ProgressBar progress;
    public View searchBackground;
    public TextView searchBackgroundText;
    public ImageView searchBackgroundImage;
    public ProgressBar progressBottom;
    public ListView listView;
    /**
     * The item count at which the last next-page request was made, so repeated scroll events at
     * the same bottom send only one request.
     */
    public int lastItemIndex = 0;
    public ArrayList<User> users;
    /**
     * Set by clearSearch and reset by queryRunnable; nothing else here reads it.
     */
    public boolean searchCleared = false;
    public UserListAdapter adapter;

    public static class UserViewHolder {
        public TextView title;
        public TextView subtitle;
        public SimpleDraweeView icon;
    }

    /**
     * Sends the query for the activity's current page with UserSearchCallback as the handler, and
     * hides the empty-search background first. A null query sends nothing. A missing device id or
     * auth token sends nothing and reports that authentication is required.
     */
    public static void requestUserQuery(MySearchUserList activity, String query) {
        Log.d("EARCHLOG", "requestUserQuery");
        UserSearchCallback callback = new UserSearchCallback(activity);
        activity.searchBackground.setVisibility(View.GONE);
        NotificationController api = activity.controller.notificationController;
        // For example, page 2 gives skip = 2 * 30 = 60, so the server returns items 61 to 90.
        int skip = activity.page * kPageSize;
        if (api.deviceId != null && api.authToken != null) {
            if (query != null) {
                try {
                    // Encoding lets spaces and symbols travel inside the q parameter; if it
                    // throws, the raw text is sent unchanged.
                    query = URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Locale.ENGLISH keeps the %d numbers in ASCII digits whatever the device locale.
                api.sendGet(String.format(Locale.ENGLISH, "/device/%s/user?q=%s&limit=%d&skip=%d", api.deviceId2, query,
                        kPageSize, skip), ChatNotification.NotificationType.NOTIFICATION_QUERY_USER, callback);
            }
        } else {
            api.listener.onAuthRequired();
        }
    }

    /**
     * Does nothing while the activity is finishing or the controller reports no login.
     */
    public void openProfile(String userId) {
        if (this.isFinishing()) {
            return;
        }
        if (!this.controller.isLoggedIn()) {
            return;
        }
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transition = fm.beginTransaction();
        int viewId = R.id.root;
        // Added over R.id.root rather than replacing it, so the list keeps its state underneath.
        transition.add(viewId, ProfileFragment.newInstance(userId));
        // The back stack entry is what onBackPressed pops to return to the list.
        transition.addToBackStack("profile_fragment");
        // Allowing state loss lets the commit run even after the activity state has been saved,
        // where a plain commit would throw.
        transition.commitAllowingStateLoss();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search_user_list);

        this.listView = ((ListView)this.findViewById(R.id.listView));
        this.progress = ((ProgressBar)this.findViewById(R.id.progress));
        this.progressBottom = ((ProgressBar)this.findViewById(R.id.progress_bottom));
        this.searchBackground = this.findViewById(R.id.search_bg);
        this.searchBackgroundText = ((TextView)this.findViewById(R.id.txt_search_bg));
        this.searchBackgroundImage = ((ImageView)this.findViewById(R.id.img_search_bg));

        ImageButton btnClearSearch = (ImageButton)findViewById(R.id.btn_clear_search);
        ImageButton btnCloseSearch = (ImageButton)findViewById(R.id.btn_close_search);
        if (btnCloseSearch != null) {
            btnCloseSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.d("EARCHLOG", "btnClearSearch: onClick");
                    clearSearch();
                }
            });
        }

        Log.d("EARCHLOG", "initList");

        this.users = new ArrayList();
        this.adapter = new MySearchUserList.UserListAdapter(this, this.users);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                User user = MySearchUserList.this.adapter.getItem(position);
                // The user's nick is what gets passed on as the profile id.
                MySearchUserList.this.openProfile(user.nick);
            }
        });

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index just past the last visible row; it equals totalItemCount once the final
                // row is on screen.
                int position = firstVisibleItem + visibleItemCount;
                // A list shorter than one page size (30) cannot have more pages, so no further
                // request is made for it.
                if (position == totalItemCount && totalItemCount >= MySearchUserList.kPageSize) {
                    Log.d("EARCHLOG", "onScroll: bottom");
                    // For example, at 30 items the first bottom hit records 30 and loads page 1.
                    // Later scroll events at 30 are ignored until the list grows to 60.
                    if (MySearchUserList.this.lastItemIndex != position) {
                        Log.d("EARCHLOG", "onScroll: last");
                        MySearchUserList.this.lastItemIndex = position;
                        // 16dp of bottom padding is the normal gap; it grows to 60dp below when
                        // the bottom progress bar is shown.
                        MySearchUserList.this.listView.setPadding(0, 0, 0, (int)(16 * MySearchUserList.this.getResources().getDisplayMetrics().density));
                        if (MySearchUserList.this.searchInput.length() > 0) {
                            Log.d("EARCHLOG", "onScroll: length > 0");
                            MySearchUserList activity = MySearchUserList.this;
                            // Advanced before the request so that requestUserQuery computes the
                            // next skip.
                            activity.page = activity.page + 1;
                            requestUserQuery(activity, MySearchUserList.this.searchInput.getText().toString());
                            MySearchUserList.this.progressBottom.setVisibility(View.VISIBLE);
                            MySearchUserList.this.listView.setPadding(0, 0, 0, (int)(60 * MySearchUserList.this.getResources().getDisplayMetrics().density));
                        }
                    }
                }
            }
        });
        this.searchInput = ((EditText)this.findViewById(R.id.search_input));
        if (this.searchInput != null) {
            this.searchInput.setHint(R.string.find_people);
            this.searchInput.setImeActionLabel("Buscar", KeyEvent.KEYCODE_SEARCH);
        }

        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("EARCHLOG", "onEditorAction");
                // Drops any delayed query from typing so the same text is not sent twice.
                handler.removeCallbacks(queryRunnable);
                if (MySearchUserList.this.searchInput.length() > 0) {
                    Log.d("EARCHLOG", "onEditorAction: length > 0");

                    InputMethodManager imm = (InputMethodManager) MySearchUserList.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(MySearchUserList.this.searchInput.getWindowToken(), 0);

                    handler.removeCallbacks(queryRunnable);
                    handler.post(queryRunnable);

                    return true;
                }
                // Returning false for empty input leaves the key to the default editor handling.
                return false;
            }
        });
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("EARCHLOG", "onTextChanged");
                // Each keystroke cancels the previous pending query, so only the last change
                // within 2200 ms triggers a request.
                handler.removeCallbacks(queryRunnable);
                if (s.length() > 0) {
                    Log.d("EARCHLOG", "onTextChanged: length > 0");
                    handler.postDelayed(queryRunnable, 2200);
                } else {
                    Log.d("EARCHLOG", "onTextChanged: length == 0");
                    // Emptying the field by hand resets the screen the same way the clear button
                    // does.
                    clearSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CALLLOG", "MyUserListActivity: onResume");
        // Leaves the search when a channel is active and not minimized.
        if (this.controller.channelName != null && !this.controller.channelMinimized) {
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            this.finish();
        }
    }

    @Override
    public EmptyCallbackListener createCallbackListener() {
        // Sends the controller's callbacks to this activity: profile loads, settings changes,
        // waits and network loss each call the matching activity method. Saved items produce no
        // action.
        return new EmptyCallbackListener(this) {
            @Override
            public void onProfileLoaded(ChatNotification notification) {
                MySearchUserList.this.handleMasRequestCompleted(notification);
            }

            @Override
            public void onItemSaved(ChatNotification notification) {
                if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_QUERY_USER) {

                }
            }

            @Override
            public void onSettingsChanged(boolean enableVideo, boolean enableAudio, String username) {
                MySearchUserList.this.showPlayerFragment(enableVideo, enableAudio, username, true);
            }

            @Override
            public void onWaitStart() {
                MySearchUserList.this.showDeprecatedDialog();
            }

            @Override
            public void onNetworkLost() {
                MySearchUserList.this.onMasAuthMissing();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // A profile fragment open on top is closed first; only with none open does back leave the
        // activity.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            this.getSupportFragmentManager().popBackStack();
        }  else {
            this.finish();
        }
    }

    @Override
    public void onResumeHook() {}

    /**
     * Starts a fresh search at page 0, empties the shown list and shows the main spinner until
     * results come.
     */
    public Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("EARCHLOG", "sendQuery");
            searchCleared = false;
            page = 0;
            lastItemIndex = 0;
            // The request goes out before the list is cleared.
            requestUserQuery(MySearchUserList.this, MySearchUserList.this.searchInput.getText().toString());
            MySearchUserList.this.users.clear();
            MySearchUserList.this.adapter.notifyDataSetChanged();
            MySearchUserList.this.progress.setVisibility(View.VISIBLE);
        }
    };

    public void clearSearch() {
        Log.d("EARCHLOG", "clearSearch");
        // setText("") fires onTextChanged with empty text, which calls clearSearch again. That
        // second call skips this branch, so the re-entry stops after one level.
        if (this.searchInput.getText().length() > 0) {
            Log.d("EARCHLOG", "clearSearch: length > 0");
            // Clearing only non-empty text avoids firing the text watcher for nothing.
            this.searchInput.setText("");
        }
        page = 0;
        lastItemIndex = 0;
        searchCleared = true;
        this.users.clear();
        this.adapter.notifyDataSetChanged();
        this.searchBackground.setVisibility(View.VISIBLE);
        this.progress.setVisibility(View.GONE);
        this.progressBottom.setVisibility(View.GONE);
        this.searchBackgroundText.setText(getResources().getString(R.string.search_view_bg));
        this.searchBackgroundImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_search_80dp));
        InputMethodManager imm = (InputMethodManager) MySearchUserList.this.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Draws each User in users as a row with display name, nick and avatar, reusing recycled rows
     * through UserViewHolder.
     */
    public class UserListAdapter extends ArrayAdapter<User> implements Filterable {
        public UserListAdapter(Context context, ArrayList<User> data) {
            // Resource id 0 is unused because getView inflates person_list_row itself.
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final User user = this.getItem(position);
            MySearchUserList.UserViewHolder viewHolder;
            // A new row caches its child views in the tag; a recycled row reads them back instead
            // of calling findViewById again.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.person_list_row, parent, false);
                viewHolder = new MySearchUserList.UserViewHolder();
                viewHolder.title = ((TextView)convertView.findViewById(R.id.listText));
                viewHolder.subtitle = ((TextView)convertView.findViewById(R.id.listSubText));
                viewHolder.icon = ((SimpleDraweeView)convertView.findViewById(R.id.listIcon));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MySearchUserList.UserViewHolder)convertView.getTag();
            }

            try {
                viewHolder.title.setText(user.getDisplayName());
                viewHolder.subtitle.setText(user.nick);
                viewHolder.subtitle.setVisibility(View.VISIBLE);
                // Listeners are set again on every bind because a recycled row may still hold the
                // user it showed before.
                viewHolder.title.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MySearchUserList.this.openProfile(user.nick);
                    }
                });
                viewHolder.icon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MySearchUserList.this.openProfile(user.nick);
                    }
                });
                // The avatar thumbnail URL is built from the nick by the app settings.
                viewHolder.icon.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(user.nick)));
            } catch (Exception e) {

            }

            return convertView;
        }
    }
}
