/*
 * Hosts the main tab screen: each tab's fragment is added once to a single container and is shown
 * or hidden as the tab bar selection changes. The chosen tab is stored in the settings and the
 * database, so the next start opens it again. The search bar takes the toolbar's place, and its
 * typing, submit, clear and close go to the selected tab: through getTabContent for the tabs that
 * implement TabContent, and straight to the conversations or web fragment for the chat and extra
 * tabs. Local broadcasts registered in onCreate and unregistered in onDestroy let other code enter
 * a channel, select a tab or drive the search bar, and controller callbacks are passed on to the
 * tabs.
 */
package tv.ip.my.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.EmptyCallbackListener;
import app.chat.ui.ChannelListFragment;
import app.chat.ui.ClassesListFragment;
import app.chat.ui.ConversationListFragment;
import app.chat.ui.FriendsListFragment;
import app.chat.ui.PhoneStatePermissionFragment;
import app.chat.ui.ProfileFragment;
import app.chat.ui.WebViewFragment;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification;
import app.util.TabType;
import tv.ip.mano.R;
import tv.ip.permission.PermissionListener;

// Main screen: tabs for channels, friends, conversations, classes and the web page, a search bar, and the profile drawer
public class MyMainActivity extends BaseActivity implements PhoneStatePermissionFragment.PermissionResultCallback {

    // Content of a tab; the screen passes on the search, the tab changes and the controller's events
    public interface TabContent {
        void filter(CharSequence query, boolean instant);

        void onSearchStarted();

        void onSearchCleared();

        void onSearchClosed();

        void onTabResumed();

        void onTabPaused();

        void hide();

        void onConnectionChanged(boolean isLoading, boolean refreshLoaded, boolean scrollToPosition);

        void onNetworkAvailable(boolean networkAvailable);

        void onMessageReceived(ChatNotification message);

        void onMessageStatusChanged(long messageId, int status, boolean isChannelMessage);

        void onUserRelationsReceived(ChatNotification userRelations);

        void onCtcpAck(ChatNotification ctcpAck);
    }

    // Content of the web tab (WebViewFragment)
    public interface MainActivityListener {
        void filter(CharSequence text, boolean submit);

        void hide();

        void onNetworkAvailable(boolean available);

        void onConnectionChanged(boolean server, boolean connected, boolean connecting);

        void onMessageStatusChanged(long messageId, int status, boolean fileMessage);

        void onMessageReceived(ChatNotification notification);

        void onMessageReceivedNotification(ChatNotification notification);

        void onChatNotification(ChatNotification notification);

        void onTabResumed();

        void onTabPaused();

        void onSearchClosed();

        void onSearchCleared();
    }

    public DrawerLayout drawerLayout;
    public ProfileNavigationMenu profileMenu;
    public Toolbar toolbar;
    public ViewGroup searchBar;
    public EditText searchInput;
    public TabLayout tabLayout;
    /**
     * Fragment i belongs to the tab at position i, because addTab appends to both lists together;
     * the tab listeners look fragments up by tab position, so the two must never be reordered
     * apart.
     */
    public List<Fragment> tabFragments = new ArrayList<>();

    /**
     * Assigned only through onServiceEvent, so it stays null until that call; every use below
     * checks for null first.
     */
    public TabContent channelsTab;
    public FriendsListFragment friendsTab;
    public ConversationListFragment conversationsTab;
    public ClassesListFragment classesTab;
    public WebViewFragment extraTab;

    /**
     * Granted and denied both call the same controller method, so the controller hears that the
     * request finished whatever the user chose.
     */
    public PermissionListener phonePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            controller.onPhoneStatePermissionResult();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            controller.onPhoneStatePermissionResult();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.app_bar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Called after the listener is added, so the toolbar icon starts out matching the drawer's
        // current open or closed state.
        drawerToggle.syncState();
        profileMenu = new ProfileNavigationMenu(this);

        searchBar = findViewById(R.id.search_bar);
        searchInput = findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters the selected tab with the submit flag false; only the
                // editor action below sends true.
                filterTab(getCurrentTab(), s, false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's action key filters once more with submit true and hides the
                // keyboard; returning false leaves the default handling of the action in place.
                filterTab(getCurrentTab(), searchInput.getText(), true);
                hideKeyboard();
                return false;
            }
        });
        findViewById(R.id.btn_close_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchBar(getCurrentTab());
            }
        });
        findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchText(getCurrentTab());
            }
        });

        tabLayout = findViewById(R.id.tab_layout);
        // Kept in a field because the chat tab is reached directly, not through getTabContent, by
        // the search and controller code below.
        conversationsTab = new ConversationListFragment();
        addTab(new ChannelListFragment(), TabType.CHANNELS, R.string.main_tab_channels);
        addTab(new FriendsListFragment(), TabType.FRIENDS, R.string.friends);
        addTab(conversationsTab, TabType.CHAT, R.string.main_tab_conversations);
        addTab(new ClassesListFragment(), TabType.CLASSES, R.string.main_tab_classes);
        String webViewUrl = controller.settings.getWebViewUrl();
        // The web tab exists only when a URL is configured, and it is added last, so its absence
        // shifts no other tab's position; with an empty URL there are four tabs.
        if (!webViewUrl.isEmpty()) {
            addTab(WebViewFragment.newInstance(webViewUrl, false, false), TabType.EXTRA, R.string.main_tab_web);
        }

        int selected = 0;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments the manager restored after a recreation are removed from the container,
        // because fresh instances are added below; without this the old and new lists would be
        // stacked in the same container.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored.getId() == R.id.fragment_container) transaction.remove(restored);
        }
        for (int i = 0; i < tabFragments.size(); i++) {
            transaction.add(R.id.fragment_container, tabFragments.get(i));
            // Picks the tab whose tag is the saved lastTab. For example, a lastTab of FRIENDS
            // gives selected = 1, and a saved EXTRA with no web tab matches nothing, so selected
            // stays 0.
            if (tabLayout.getTabAt(i).getTag() == controller.settings.lastTab) {
                selected = i;
            }
        }
        // All other fragments are hidden in the same transaction, so exactly one tab's content is
        // visible when the screen first appears.
        for (int i = 0; i < tabFragments.size(); i++) {
            if (i != selected) {
                transaction.hide(tabFragments.get(i));
            }
        }
        transaction.commit();
        // Selected before the listener is added below, so this first selection neither stores the
        // tab again nor calls onTabResumed.
        tabLayout.getTabAt(selected).select();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Shows the fragment at the tab's position; onTabUnselected has already hidden the
                // previous one.
                getSupportFragmentManager().beginTransaction().show(tabFragments.get(tab.getPosition())).commit();
                TabType type = (TabType) tab.getTag();
                controller.settings.lastTab = type;
                // Saved under "last_tab_key" as the type's id, in addition to the in-memory
                // settings field that onCreate reads on the next start.
                ChatDatabase.instance.setIntSetting("last_tab_key", type.id);
                // Only tabs with a TabContent and the web tab are told they resumed; the chat tab
                // gets no call.
                if (getTabContent(type) != null) {
                    getTabContent(type).onTabResumed();
                } else if (type == TabType.EXTRA && extraTab != null) {
                    extraTab.onTabResumed();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TabType type = (TabType) tab.getTag();
                // Closes any open search on the tab being left, before it is hidden, so the next
                // tab starts without a filter; closeSearchBar does nothing when the bar is already
                // hidden.
                closeSearchBar(type);
                getSupportFragmentManager().beginTransaction().hide(tabFragments.get(tab.getPosition())).commit();
                if (getTabContent(type) != null) {
                    getTabContent(type).onTabPaused();
                } else if (type == TabType.EXTRA && extraTab != null) {
                    extraTab.onTabPaused();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(enterChannelReceiver, new IntentFilter("REQUEST_ENTER_CHANNEL"));
        broadcastManager.registerReceiver(conversationTabReceiver, new IntentFilter("SET_CONVERSATION_TAB"));
        broadcastManager.registerReceiver(searchBarReceiver, new IntentFilter("SEARCH_BAR_ACTIONS"));
    }

    public final void addTab(Fragment fragment, TabType type, int title) {
        tabFragments.add(fragment);
        // Added unselected, with the TabType as the tag that every other method uses to identify
        // the tab.
        tabLayout.addTab(tabLayout.newTab().setText(title).setTag(type), false);
    }

    public final TabType getCurrentTab() {
        // Returns the tag of the selected tab, so every search action applies to whichever tab is
        // showing at that moment.
        return (TabType) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
    }

    /**
     * Only the channels, friends and classes tabs are reached through TabContent; the chat and
     * extra tabs give null, so every caller checks for null and then branches on the type to reach
     * conversationsTab or extraTab.
     */
    public final TabContent getTabContent(TabType type) {
        switch (type) {
            case CHANNELS:
                return channelsTab;
            case FRIENDS:
                return friendsTab;
            case CLASSES:
                return classesTab;
            default:
                return null;
        }
    }

    @Override
    public void onServiceEvent(TabContent tabContent) {
        // The instance handed over here is what later search and controller events for the
        // channels tab go to.
        channelsTab = tabContent;
    }

    public void showProfile(String nick) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added over the whole root view and pushed on the back stack under a name, so Back
        // removes the profile and returns to the tabs.
        transaction.add(R.id.root, ProfileFragment.newInstance(nick));
        transaction.addToBackStack("profile_fragment");
        transaction.commit();
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(enterChannelReceiver);
        broadcastManager.unregisterReceiver(conversationTabReceiver);
        broadcastManager.unregisterReceiver(searchBarReceiver);
    }

    @Override
    public void onBackPressed() {
        // While the profile drawer is open, Back only closes it and is consumed.
        if (drawerLayout.isDrawerOpen(profileMenu.menuView)) {
            ProfileNavigationMenu.closeDrawer(profileMenu);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onPermissionResult() {
        // The outcome comes back through phonePermissionListener, which reports it to the
        // controller.
        requestPermissions(phonePermissionListener, "android.permission.READ_PHONE_STATE");
    }

    // search bar

    public final void openSearchBar(TabType type) {
        toolbar.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        // Focus is requested before the soft keyboard is asked for, since showSoftInput acts on
        // the focused view.
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        if (getTabContent(type) != null) {
            getTabContent(type).onSearchStarted();
        }
    }

    public final void closeSearchBar(TabType type) {
        // Returning early when the bar is hidden keeps every tab switch (onTabUnselected) from
        // clearing text or notifying a tab that had no search open.
        if (searchBar.getVisibility() != View.VISIBLE) {
            return;
        }
        searchBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        // Clearing the text also fires the text watcher, which filters the tab returned by
        // getCurrentTab with an empty query before the close callback below.
        searchInput.setText("");
        hideKeyboard();
        if (getTabContent(type) != null) {
            getTabContent(type).onSearchClosed();
        } else if (type == TabType.CHAT) {
            // The conversations tab has no close callback, so it is reset by filtering with an
            // empty query.
            conversationsTab.filterConversations("");
        } else if (type == TabType.EXTRA && extraTab != null) {
            extraTab.onSearchClosed();
        }
    }

    public final void clearSearchText(TabType type) {
        // Setting the text only when there is some avoids an extra text-watcher filter on an
        // already empty field; the clear callback below is sent either way.
        if (searchInput.getText().length() > 0) {
            searchInput.setText("");
        }
        if (getTabContent(type) != null) {
            getTabContent(type).onSearchCleared();
        } else if (type == TabType.CHAT) {
            conversationsTab.filterConversations("");
        } else if (type == TabType.EXTRA && extraTab != null) {
            extraTab.onSearchCleared();
        }
    }

    /**
     * The same three-way dispatch as closing and clearing; the conversations tab takes only the
     * text and ignores the submit flag.
     */
    public final void filterTab(TabType type, CharSequence text, boolean submit) {
        if (getTabContent(type) != null) {
            getTabContent(type).filter(text, submit);
        } else if (type == TabType.CHAT) {
            conversationsTab.filterConversations(text);
        } else if (type == TabType.EXTRA && extraTab != null) {
            extraTab.filter(text, submit);
        }
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search input's window token, so the keyboard closes for the whole window
        // whichever of its views holds focus.
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    // local broadcasts

    public BroadcastReceiver enterChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openChannel(intent.getStringExtra("EXTRA_CHANNEL"));
        }
    };

    public BroadcastReceiver conversationTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_TAB is a tab position, not a TabType; a missing extra gives 0, the first tab,
            // and a position with no tab is ignored. Selecting runs the tab listener, so the
            // choice is also stored.
            TabLayout.Tab tab = tabLayout.getTabAt(intent.getIntExtra("EXTRA_TAB", 0));
            if (tab != null) {
                tab.select();
            }
        }
    };

    public BroadcastReceiver searchBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 1 opens the search bar, 2 closes it, 3 clears its text
            int action = intent.getIntExtra("EXTRA_ACTION", 0);
            // Any other value, including the 0 given when the extra is missing, does nothing.
            if (action == 1) {
                openSearchBar(getCurrentTab());
            } else if (action == 2) {
                closeSearchBar(getCurrentTab());
            } else if (action == 3) {
                clearSearchText(getCurrentTab());
            }
        }
    };

    // controller events, passed on to the tabs

    @Override
    public EmptyCallbackListener createCallbackListener() {
        // Only the events overridden here reach the screen; each one that touches the tabs is
        // routed to a specific fragment.
        return new EmptyCallbackListener(this) {
            @Override
            public void onItemSaved(final ChatNotification notification) {
                // Chat notifications are delivered to the conversations tab on the UI thread;
                // typing and recording CTCPs only make it call hide.
                if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_CHAT) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            conversationsTab.onMessageReceived(notification);
                        }
                    });
                } else if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_CTCP
                        && (notification.message.contains("TYPING") || notification.message.contains("RECORDING"))) {
                    // its rows read "typing…" or "Recording", redrawn as MyConversationListActivity does
                    conversationsTab.hide();
                }
            }

            @Override
            public void onCallStatus(final long callId, final ChatNotification.NotificationStatus status, final boolean isOutgoing) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A call's status reaches the conversations tab as a message status: the
                        // call id stands in the message id, the enum's ordinal in the status and
                        // isOutgoing in the third flag.
                        conversationsTab.onMessageStatusChanged(callId, status.ordinal(), isOutgoing);
                    }
                });
            }

            // the channel list was loaded
            @Override
            public void onRefreshDone() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (channelsTab != null) {
                            // a first page shown (a category chosen, or its saved copy): its last row asks for the next page again
                            if (controller.channelListManager.getList(controller.category).offset == 0)
                                ((ChannelListFragment) channelsTab).lastLoadedPosition = 0;
                            // Called with false once a channel list was loaded, whatever page it
                            // was.
                            channelsTab.onNetworkAvailable(false);
                        }
                    }
                });
            }

            @Override
            public void onErrorCode(final String code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the "channel_list" error code is handled; the channels tab is told
                        // loading stopped and its bottom progress is hidden, so a failed page load
                        // leaves no spinner running.
                        if ("channel_list".equals(code) && channelsTab != null) {
                            channelsTab.onConnectionChanged(false, false, false);
                            ((ChannelListFragment) channelsTab).bottomProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // The remaining events go straight to methods of the base activity, without being
            // posted to the UI thread here.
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
            public void onSettingsChanged(boolean fullscreen, boolean popup, String channel) {
                showPlayerFragment(fullscreen, popup, channel, true);
            }

            @Override
            public void onLinkReceived(String groupId) {
                onGroupLinkReceived(groupId);
            }
        };
    }
}
