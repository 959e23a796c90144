/*
 * Shows users from the local chat database, either to browse their profiles or to pick one or
 * several and return them to the calling screen as an activity result. onCreate reads the intent
 * extras that set the list type, pick mode and limit, then wires the views and calls loadUsers.
 * loadUsers rebuilds users (the full sorted source) and allUsers (the list behind a new
 * UserListAdapter). Search text runs through the adapter's filter, which swaps a matching subset
 * into allUsers. Selection state lives in each User's irmUser flag, which returnSelectedUsers
 * reads from users before setting the result and finishing.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import app.util.MessageActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.ui.listeners.DismissClickListener;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.UserListCancelListener;
import app.ui.listeners.UserListLoadCallback;
import app.ui.listeners.UserNameComparator;
import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.storage.ChatDatabase;
import app.chat.ui.ProfileFragment;
import app.util.ChatNotification;
import app.model.ChatMessage2;
import app.model.GroupInfo;
import app.model.User;

import org.json.JSONArray;

import tv.ip.mano.R;

/**
 * Uses members that BaseActivity provides (controller, deprecatedDialog, isActivityGone) and
 * overrides its onResumeHook and createCallbackListener hooks.
 */
@SuppressWarnings("deprecation")
public class MyUserListActivity extends BaseActivity {

    private static final String TAG = "MyUserListActivity";

    public SwipeRefreshLayout swipeRefresh;
    /**
     * Last search text, read by getView to highlight matches; it stays null until the search box
     * changes or loadUsers reapplies the box's text.
     */
    public String searchText;
    public ListView listView;
    /**
     * The list handed to the ArrayAdapter. adapter.clear and addAll therefore change it, so after
     * a search it holds only the matching subset. users keeps the full list the filter reads from.
     */
    public ArrayList<User> allUsers;
    public ArrayList<User> users;
    public UserListAdapter adapter;
    /**
     * 0 followers, 1 following, 2 blocked, 4 mutual friends, 5 forward target; any other value
     * leaves the list empty.
     */
    public int listType;
    /**
     * A value of 0 means no limit on how many rows can be selected in multi-pick mode.
     */
    public int selectionLimit = 0;
    public boolean chooseAction = false;
    public boolean chooseMultiple = false;
    public boolean allowEmptySelection = false;
    /**
     * Nicks that start selected in multi-pick mode. onCreate may replace it with null when the
     * extra is absent, which loadUsers checks for.
     */
    public List<String> preselectedUsers = new ArrayList<>();
    public ViewAnimator viewAnimator;
    public EditText searchInput;

    /**
     * Inclusive range of visible rows. onScroll updates it, and loadUsers seeds the last index
     * before the first scroll.
     */
    public int firstVisibleIndex = 0;
    public int lastVisibleIndex = 0;
    /**
     * Counts selections only for checking against selectionLimit; loadUsers resets it to 0.
     */
    public int selectedCount = 0;
    public String limitReachedMessage = "";
    /**
     * Set by a swipe refresh and cleared at the end of loadUsers; while set, the followers and
     * friends types also call resyncAll.
     */
    public boolean refreshRequested = false;

    /**
     * Created while the activity is constructed, so the posted task runs on that thread's looper,
     * the UI thread.
     */
    public Handler handler = new Handler();
    public Runnable adapterRefreshTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "adapterDataSetChangedRunnable run");
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes before setContentView when logged out; the early return keeps the rest from
        // touching views that were never inflated.
        if (!controller.isLoggedIn()) {
            this.finish();
            return;
        }
        String title = "Usuários";

        // With no extras every mode flag keeps its default and the title stays at the literal
        // default.
        Bundle e = this.getIntent().getExtras();
        if (e != null) {
            listType = e.getInt("EXTRA_TYPE", 0);
            chooseAction = e.getBoolean("ACTION_CHOSE", false);
            chooseMultiple = e.getBoolean("ACTION_CHOSE_MULTIPLE", false);
            allowEmptySelection = e.getBoolean("ACTION_CHOSE_MULTIPLE_ALLOW_EMPTY", false);
            selectionLimit = e.getInt("ACTION_CHOSE_MULTIPLE_LIMIT", 0);
            limitReachedMessage = e.getString("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", "");
            preselectedUsers = e.getStringArrayList("USERLIST");
            String extraTitle = e.getString("EXTRA_TITLE", null);
            // An explicit EXTRA_TITLE wins; otherwise the title comes from the list type, and type
            // 3 or unknown types keep the default.
            if (extraTitle == null) {
                switch (listType) {
                    case 0:
                        title = getString(R.string.followers);
                        break;
                    case 1:
                        title = getString(R.string.following);
                        break;
                    case 2:
                        title = getString(R.string.blocked);
                        break;
                    case 4:
                        title = getString(R.string.friends);
                        break;
                    case 5:
                        title = getString(R.string.forward_to);
                        break;
                }
            } else {
                title = extraTitle;
            }
        }

        int internalLayout = R.layout.activity_user_list;
        setContentView(internalLayout);

        TextView titleText = findViewById(R.id.txt_title);
        titleText.setText(title);

        swipeRefresh = findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshRequested = true;
                        loadUsers();
                    }
                }
        );
        swipeRefresh.setColorSchemeResources(R.color.accentColor);
        // Pull-to-refresh starts disabled, so the listener above runs only once the gesture is
        // enabled.
        swipeRefresh.setEnabled(false);

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the row up through the adapter, so the position matches the filtered list
                // on screen rather than users.
                final User item = adapter.getItem(position);
                if (item == null) return;

                // In multi-pick mode a tap on a group row is ignored, while a tap on a person
                // falls through to openProfile; selecting is done with the row buttons instead.
                if (chooseMultiple) {
                    if (item.isGroup)
                        return;
                } else if (chooseAction) {
                    // Forward mode asks for confirmation before returning; the dialog names the
                    // target by display name, falling back to nick.
                    if (listType == 5) {
                        String displayName = item.getDisplayName() == null ? item.nick : item.getDisplayName();
                        deprecatedDialog = new AlertDialog.Builder(MyUserListActivity.this)
                                .setTitle(R.string.share_confirmation_dialog_title)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.share_confirmation_dialog_message), displayName))
                                .setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        returnUser(MyUserListActivity.this, item);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        return;
                    }
                    // Other single-pick list types return the tapped user at once.
                    returnUser(MyUserListActivity.this, item);
                    return;
                }
                openProfile(item.nick);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads profiles only once scrolling stops, so fling frames do not each start a
                // batch of requests.
                if (scrollState != SCROLL_STATE_IDLE)
                    return;
                loadVisibleItems();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleIndex = firstVisibleItem;
                // Inclusive last index: first item 10 with 8 visible gives 17.
                lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        viewAnimator = findViewById(R.id.view_animator);
        ImageButton backButton = findViewById(R.id.btn_back);
        ImageButton closeSearchButton = findViewById(R.id.btn_clear_search);
        ImageButton closeSearchButton2 = findViewById(R.id.btn_close_search);
        ImageButton openSearchButton = findViewById(R.id.btn_open_search);
        ImageButton okButton = findViewById(R.id.btn_ok);
        ImageButton okButton2 = findViewById(R.id.btn_ok2);
        FrameLayout searchViewParent = findViewById(R.id.search_view_parent);

        // Multi-pick shows both OK buttons and sets the search container's right margin to 56dp in
        // pixels (density 3.0 gives 168px).
        if (chooseMultiple) {
            okButton.setVisibility(View.VISIBLE);
            okButton2.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) searchViewParent.getLayoutParams());
            DisplayMetrics m = getResources().getDisplayMetrics();
            int px = (int) (56.0f * m.density);
            layoutParams.rightMargin = px;
            searchViewParent.setLayoutParams(layoutParams);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedUsers(MyUserListActivity.this);
            }
        });

        okButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedUsers(MyUserListActivity.this);
            }
        });

        openSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second animator child is the search bar and the first is the title bar;
                // focus is requested before the keyboard is shown so the keyboard targets the
                // search input.
                viewAnimator.setDisplayedChild(1);
                searchInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap clears any text and keeps search open; a tap with empty text
                // closes search and hides the keyboard.
                if (searchInput.getText().length() > 0) {
                    searchInput.setText("");
                } else {
                    viewAnimator.setDisplayedChild(0);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        closeSearchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This close button always leaves search mode, clearing any text first.
                if (searchInput.getText().length() > 0)
                    searchInput.setText("");
                viewAnimator.setDisplayedChild(0);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyUserListActivity.this.finish();
            }
        });

        // Runs before searchInput is looked up, so in this first call searchInput is null and
        // loadUsers skips reapplying the filter.
        loadUsers();

        searchInput = findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter.filter works asynchronously, so rows change only when publishResults
                // runs. The adapter used here is whichever one the latest loadUsers created.
                adapter.userFilter.filter(s);
                searchText = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * Adds the profile fragment over the root container on the back stack, so onBackPressed pops
     * it before the activity closes. It does nothing when logged out.
     */
    public void openProfile(String user) {
        if (!controller.isLoggedIn())
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ProfileFragment profileFragment = ProfileFragment.newInstance(user);

        fragmentTransaction.add(R.id.root, profileFragment);
        fragmentTransaction.addToBackStack("profile_fragment");
        fragmentTransaction.commit();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void onResumeHook() {
        // Multi-pick lists are not reloaded here. loadUsers rebuilds every User and resets irmUser
        // from preselectedUsers, which would drop the taps made so far.
        if (listType != 0 && !chooseMultiple) {
            loadUsers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "MyUserListActivity: onResume");
        // Closes this screen whenever the controller reports a channel name that is not minimized.
        if (controller.channelName != null && !controller.channelMinimized) {
            Log.d(TAG, "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }

    /**
     * Rebuilds both lists and a new adapter on each call, so old User objects and the old filter
     * state are discarded.
     */
    public final void loadUsers() {
        allUsers = new ArrayList<>();
        users = new ArrayList<>();
        ArrayList<User> conversations = new ArrayList<>();
        // The adapter wraps allUsers while it is still empty; the rows arrive further down when
        // users is copied in.
        adapter = new UserListAdapter(this, allUsers);
        listView.setAdapter(adapter);

        switch (listType) {
            case 0: // followers
                // Only constant table and column names are formatted into the SQL; queryUsers
                // turns each row into a User.
                users.addAll(queryUsers(String.format("SELECT * FROM %s WHERE %s=1", "my_user", "follower")));
                if (refreshRequested) {
                    controller.resyncAll(true);
                }
                break;
            case 1: // following
                users.addAll(queryUsers(String.format("SELECT * FROM %s WHERE %s=1", "my_user", "following")));
                break;
            case 2: // blocked
                users.addAll(queryUsers(String.format("SELECT * FROM %s WHERE %s=1", "my_user", "blocked")));
                break;
            case 4: // friends
                users.addAll(ChatDatabase.instance.getMutualUsers());
                if (refreshRequested) {
                    controller.resyncAll(true);
                }
                break;
            case 5: // forward target: followed users without a chat, plus existing conversations
                // Rows match only when chatting is a value other than 1; under SQL's rules a NULL
                // chatting also fails the test.
                users.addAll(queryUsers(String.format("SELECT * FROM %s WHERE %s=1 AND %s<>1", "my_user", "following", "chatting")));
                // Each stored conversation becomes a synthetic User with kind 2. Locked groups are
                // skipped, and a conversation that throws is logged and skipped, so one bad row
                // does not stop the loop.
                for (ChatMessage2 conversation : ChatDatabase.instance.getConversations()) {
                    try {
                        if (conversation.isGroup) {
                            GroupInfo group = ChatDatabase.instance.getGroup(conversation.target);
                            if (group != null && group.isLocked) {
                                continue;
                            }
                        }
                        User user = new User();
                        user.nick = conversation.target;
                        user.name = conversation.getDisplayName();
                        user.avatarId = conversation.avatarId;
                        user.isGroup = conversation.isGroup;
                        user.kind = 2;
                        conversations.add(user);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
        // Marks every database user as kind 1. Conversations are only prepended later and keep
        // kind 2; loadVisibleItems fetches profiles for kind 1 rows only.
        for (User user : users)
            user.kind = 1;
        for (User user : users) {
            // A null or empty display name sets name to the nick, so sorting and rows have
            // something to show.
            if (user.getDisplayName() == null || user.getDisplayName().isEmpty()) {
                user.name = user.nick;
            }
        }
        // Only users is sorted; conversations are prepended afterwards and keep the database
        // order.
        Collections.sort(users, new UserNameComparator(this));
        for (User user : users) {
            // Selection is restored by exact nick match against the preselected list.
            if (chooseMultiple && preselectedUsers != null) {
                user.irmUser = preselectedUsers.contains(user.nick);
            }
        }

        // In forward mode the first row of each section is pinned so getView draws a section
        // header. With 3 conversations and 5 users, rows 0 and 3 get headers.
        if (listType == 5) {
            if (users.size() > 0)
                users.get(0).pinned = true;
            if (conversations.size() > 0)
                conversations.get(0).pinned = true;
            users.addAll(0, conversations);
        }
        // allUsers and users now share the same User objects, so toggling irmUser on a shown row
        // is what returnSelectedUsers later sees in users.
        allUsers.addAll(users);
        selectedCount = 0;

        swipeRefresh.postInvalidate();
        swipeRefresh.setRefreshing(false);

        scheduleAdapterRefresh();

        // Seeds the range when no scroll has been reported. With 30 rows lastVisibleIndex becomes
        // 12, with 5 rows 4, and with no rows -1, which makes loadVisibleItems skip everything.
        if (lastVisibleIndex <= 0) {
            if (adapter.getCount() <= 12) {
                lastVisibleIndex = adapter.getCount() - 1;
            } else {
                lastVisibleIndex = 12;
            }
        }
        loadVisibleItems();
        refreshRequested = false;

        // Reapplies the current search to the new adapter so a reload during search keeps the list
        // filtered.
        if (searchInput != null) {
            adapter.userFilter.filter(searchInput.getText());
            searchText = searchInput.getText().toString();
        }
    }

    /**
     * Synchronizes on the shared ChatDatabase instance while reading. A failing query is logged
     * and yields the rows read so far, possibly none, and the cursor is closed either way.
     */
    private static ArrayList<User> queryUsers(String query) {
        SQLiteOpenHelper helper = ChatDatabase.instance;
        ArrayList<User> result;
        synchronized (helper) {
            SQLiteDatabase readableDatabase = helper.getReadableDatabase();
            result = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        result.add(User.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Walks the visible range, also bounded by the adapter count. Stale kind 1 users get a profile
     * request through UserListLoadCallback; fresh ones only schedule a repaint.
     */
    public final void loadVisibleItems() {
        for (int i = firstVisibleIndex; i <= lastVisibleIndex && i < adapter.getCount(); i++) {
            User user = adapter.getItem(i);
            if (user == null)
                continue;

            if (user.kind != 1)
                continue;

            if (user.isStale()) {
                UserListLoadCallback callback = new UserListLoadCallback(MyUserListActivity.this, user);
                AppController.instance.notificationController.getUserProfile(user.nick, callback);
            } else {
                scheduleAdapterRefresh();
            }
        }
    }

    /**
     * Debounces repaints: removing the pending task before reposting means a burst of calls gives
     * one notifyDataSetChanged, one second after the last call.
     */
    public final void scheduleAdapterRefresh() {
        Log.d(TAG, "notifyAdapterDataSetChanged");
        handler.removeCallbacks(adapterRefreshTask);
        handler.postDelayed(adapterRefreshTask, 1_000);
    }

    /**
     * A loaded relations notification triggers a full reload, name and folder changes only a
     * debounced repaint, and the other events go to the activity's inherited handlers.
     */
    @Override
    public EmptyCallbackListener createCallbackListener() {
        return new EmptyCallbackListener(this) {

            @Override
            public void onItemSaved(ChatNotification request) {
                if (request.notificationType == ChatNotification.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM) {
                    loadUsers();
                }
            }

            @Override
            public void onNameChanged(String userNick) {
                scheduleAdapterRefresh();
            }

            @Override
            public void onFolderChanged(String message) {
                scheduleAdapterRefresh();
            }

            @Override
            public void onProfileLoaded(ChatNotification notification) {
                handleMasRequestCompleted(notification);
            }

            @Override
            public void onNetworkLost() {
                onMasAuthMissing();
            }

            @Override
            public void onWaitStart() {
                showDeprecatedDialog();
            }

            @Override
            public void onSettingsChanged(boolean refreshLists, boolean refreshNode, String folderUuid) {
                showPlayerFragment(refreshLists, refreshNode, folderUuid, true);
            }
        };
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView nameText;
        public TextView subText;
        public SimpleDraweeView iconView;
        public ViewGroup headerView;
        public ViewGroup marginView;
        public TextView titleText;
        public ImageButton removeButton;
        public ImageButton mediaRequestButton;
        public ImageView onlineBadge;
    }

    /**
     * Passes layout resource 0 because getView inflates person_list_row itself.
     */
    public class UserListAdapter extends ArrayAdapter<User> implements Filterable {
        public UserListAdapter(Context context, ArrayList<User> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null item returns the recycled view unchanged, which may be null.
            final User user = getItem(position);
            if (user == null)
                return convertView;

            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.person_list_row, parent, false);
                viewHolder.nameText = convertView.findViewById(R.id.listText);
                viewHolder.subText = convertView.findViewById(R.id.listSubText);
                viewHolder.iconView = convertView.findViewById(R.id.listIcon);
                viewHolder.mediaRequestButton = convertView.findViewById(R.id.btn_mediarequest);
                viewHolder.removeButton = convertView.findViewById(R.id.btn_removecolaboration);
                viewHolder.onlineBadge = convertView.findViewById(R.id.img_online_badge);
                viewHolder.headerView = convertView.findViewById(R.id.header);
                viewHolder.marginView = convertView.findViewById(R.id.margin);
                viewHolder.titleText = convertView.findViewById(R.id.title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // During a search both the display name and the nick are drawn with the matching text
            // highlighted in the accent color.
            if (searchText != null && !searchText.isEmpty()) {
                if (user.getDisplayName() != null)
                    viewHolder.nameText.setText(MessageActions.highlight(user.getDisplayName(), searchText, AppController.getColor(getContext(), R.color.accentColor)));
                viewHolder.subText.setText(MessageActions.highlight(user.nick, searchText, AppController.getColor(getContext(), R.color.accentColor)));
            } else {
                if (user.getDisplayName() != null)
                    viewHolder.nameText.setText(user.getDisplayName());
                viewHolder.subText.setText(user.nick);
            }
            viewHolder.subText.setVisibility(View.VISIBLE);

            // Listeners are rebound on every call because rows are recycled and each closure
            // captures this position's user.
            if (chooseMultiple) {
                viewHolder.mediaRequestButton.setFocusable(false);
                viewHolder.removeButton.setFocusable(false);
                viewHolder.mediaRequestButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // With a limit, an add at or over the limit shows the limit message
                            // and leaves the row unselected. With limit 3, the fourth add shows
                            // limitReachedMessage.
                            if (selectionLimit > 0) {
                                if (selectedCount >= selectionLimit) {
                                    lockSelection(true);
                                } else {
                                    selectedCount++;
                                    user.irmUser = !user.irmUser;
                                }
                            } else {
                                user.irmUser = !user.irmUser;
                            }
                        adapter.notifyDataSetChanged();
                    }
                });

                viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With a limit, removing lowers the count and calls lockSelection(false),
                        // which only logs.
                        if (selectionLimit > 0) {
                            selectedCount--;
                            lockSelection(false);
                        }
                        user.irmUser = !user.irmUser;
                        adapter.notifyDataSetChanged();
                    }
                });

                // irmUser decides which button shows: add when unselected, remove when selected.
                if (!user.irmUser) {
                    viewHolder.mediaRequestButton.setVisibility(View.VISIBLE);
                    viewHolder.removeButton.setVisibility(View.GONE);
                } else {
                    viewHolder.mediaRequestButton.setVisibility(View.GONE);
                    viewHolder.removeButton.setVisibility(View.VISIBLE);
                }
            }
            // The badge is reset before the online check because a recycled row may still show it
            // from another user.
            viewHolder.onlineBadge.setVisibility(View.GONE);
            if (AppController.instance.isUserOnline(user.nick)) {
                viewHolder.onlineBadge.setVisibility(View.VISIBLE);
            }

            // Group rows hide the nick line and load the group avatar thumbnail instead of a user
            // avatar.
            if (user.isGroup) {
                viewHolder.subText.setVisibility(View.GONE);
                viewHolder.iconView.setImageURI(Uri.parse(AppController.instance.settings.getGroupAvatarThumbUrl(user.nick)));
            } else {
                viewHolder.iconView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(user.nick)));
            }
            // Pinned rows show a section header titled by kind. The top margin is hidden on the
            // first row, so the list starts without a gap.
            if (user.pinned) {
                String title = user.kind == 1 ? "Outros contatos" : "Conversas";
                if (position == 0) {
                    viewHolder.marginView.setVisibility(View.GONE);
                } else {
                    viewHolder.marginView.setVisibility(View.VISIBLE);
                }
                viewHolder.titleText.setText(title);
                viewHolder.headerView.setVisibility(View.VISIBLE);
                viewHolder.headerView.setClickable(true);
            } else {
                // Hiding the header explicitly matters because a recycled row may have been a
                // pinned one.
                viewHolder.headerView.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return userFilter;
        }

        /**
         * performFiltering runs off the UI thread and reads users; publishResults runs on the UI
         * thread and replaces the adapter's rows.
         */
        public Filter userFilter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    List<User> tmpList = (ArrayList<User>) results.values;
                    // Recomputes headers after filtering in forward mode, pinning the first row of
                    // each run of one kind. Filtered kinds [2, 1, 1] give pinned true, true,
                    // false. lastKind starts at 0, so the first row is always pinned.
                    if (listType == 5 && tmpList.size() > 0) {
                        int lastKind = 0;
                        for (User user : tmpList) {
                            if (user.kind != lastKind) {
                                user.pinned = true;
                                lastKind = user.kind;
                            } else {
                                user.pinned = false;
                            }
                        }
                    }
                    // Clearing and refilling the adapter changes allUsers only; users stays whole,
                    // so later searches still see every user.
                    adapter.clear();
                    adapter.addAll(tmpList);
                    Log.d(TAG, "performFiltering: results.values.count 2: " + ((ArrayList<User>) results.values).size());
                } catch (Exception e) {
                }
            }

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                Log.d(TAG, "performFiltering: " + constraint);
                FilterResults filterResults = new FilterResults();
                ArrayList<User> filteredData = new ArrayList<>();
                Log.d(TAG, "performFiltering: listItems.size(): " + allUsers.size());
                // Matching is a case-insensitive substring test on nick or display name: "ana"
                // matches the nick "Mariana". An empty constraint matches everyone, and a null one
                // returns users itself.
                if (constraint != null && users != null) {
                    int sizeData = users.size();
                    for (int i = 0; i < sizeData; i++) {
                        User obj = users.get(i);
                        boolean nickMatches = obj.nick != null && obj.nick.toLowerCase().contains(constraint.toString().toLowerCase());
                        boolean name = obj.getDisplayName() != null && obj.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase());
                        if (nickMatches || name) {
                            filteredData.add(obj);
                        }
                    }

                    filterResults.values = filteredData;
                    filterResults.count = filteredData.size();
                    Log.d(TAG, "performFiltering: filterResults.count 1: " + filterResults.count);
                } else {
                    filterResults.values = users;
                    filterResults.count = users.size();
                    Log.d(TAG, "performFiltering: filterResults.count 2: " + filterResults.count);
                }
                return filterResults;
            }
        };
    }

    // Logs the selection lock; shows the limit-reached dialog only when asked to
    private void lockSelection(boolean showDialog) {
        Log.d(TAG, "lockSelection");
        // Called with false from the remove button, where it only logs.
        if (!showDialog) {
            return;
        }
        try {
            deprecatedDialog = new AlertDialog.Builder(this)
                    .setMessage(limitReachedMessage)
                    .setPositiveButton(R.string.close, new UserListCancelListener(this)).create();
            // The dialog is shown only while the activity is still active; errors building or
            // showing it are ignored.
            if (!isActivityGone()) {
                deprecatedDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks users, not the filtered adapter list, so selections hidden by the search are still
     * returned. Selected groups expand into their members' nicks, so a nick can appear more than
     * once.
     */
    public static void returnSelectedUsers(MyUserListActivity activity) {
        JSONArray userArray = new JSONArray();

        for (User user : activity.users) {
            if (!user.irmUser) continue;
            if (user.isGroup) {
                for (User member : ChatDatabase.instance.getGroupMembers(user.nick)) {
                    userArray.put(member.nick);
                }
            } else {
                userArray.put(user.nick);
            }
        }
        // When empty selection is not allowed, nothing is returned: a dialog is shown and the
        // activity stays open.
        if (!activity.allowEmptySelection && userArray.length() == 0) {
            try {
                activity.deprecatedDialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.missing_selection_dialog_message)
                        .setPositiveButton(R.string.close, new DismissClickListener(activity)).create();
                if (!activity.isActivityGone()) {
                    activity.deprecatedDialog.show();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return;
        }
        Intent intent = new Intent();
        // The "users" extra is set only when something was selected; an allowed empty selection
        // returns RESULT_OK without it.
        if (userArray.length() > 0) {
            intent.putExtra("users", userArray.toString());
        }
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Returns nick, name and IS_GROUP with RESULT_OK; a null user returns RESULT_CANCELED. Either
     * way the activity finishes.
     */
    public static void returnUser(MyUserListActivity activity, User user) {
        Intent intent = new Intent();
        if (user != null) {
            intent.putExtra("nick", user.nick);
            intent.putExtra("name", user.getDisplayName());
            intent.putExtra("IS_GROUP", user.isGroup);
            activity.setResult(Activity.RESULT_OK, intent);
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.finish();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops an open profile fragment first, so back returns to the list before it closes the
        // activity.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }
}
