/*
 * Shows the channels held by the shared channel list controller in a ListView, grouped into
 * sections with headers, together with a horizontal category strip and a header for an applied
 * category filter. Loads are started through the app controller (home page, next page, search),
 * and when onChannelListLoaded is called the fragment copies the controller's model list into its
 * own list and redraws. Reaching the bottom of the list asks for the next page unless the
 * satellite-network setting is on; that setting also hides the category strip and shows a refresh
 * menu item. Opening the search bar stashes the current list and scroll state and closing it
 * restores them, while picking a category goes through a separate activity whose result returns
 * under request code 100.
 */
package tv.ip.my.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyChannelCategoryFilterActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.channelLists.ChannelListController;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.channelFragment.ChannelCategoryAdapter;
import tv.ip.my.model.ChannelDescription;
import tv.ip.my.model.Invite;
import tv.ip.my.model.chatAttachments.ChannelCategory;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;

public class ChannelListFragment extends MyBaseFragment implements MyMainActivity.MainFragmentsInterface {

    /**
     * Read from the "IS_FAVORITE" argument in onCreate; when true, onCreateView starts the list
     * with the refresh spinner already showing.
     */
    private boolean isFavorite = false;
    /**
     * True while a category chosen in the filter activity is applied, which swaps the category
     * selector for the header carrying the category name.
     */
    private boolean showCategoryFilter = false;
    /**
     * Set by searchBarOpened and cleared by searchBarClosed; while true, loadChannelList leaves
     * the list empty until a filter is typed, and the selector stays hidden.
     */
    private boolean isSearchBarOpened = false;

    private List<ChannelCategory> categoryList = new ArrayList<>();
    private RecyclerView categoryRecyclerView;
    private RecyclerView.Adapter categoryAdapter;
    private View categoryHeader;
    private View categorySelector;
    private ImageButton btnCloseCategory;
    private TextView txtCategoryName;
    /**
     * Category id saved just before the filter activity is launched, so closeCategoryFilter can
     * switch back to it.
     */
    private String lastCategory = "";

    private static final String TAG = "ChannelListFragment";
    private ChannelListController channelListController;
    private ChannelListAdapter adp;
    private List<ChannelDescription> channelList;

    /**
     * The lastItem value for which a next-page load was last requested; resetting it to 0 lets the
     * same bottom position trigger a new request after a refresh or search.
     */
    private int preLast = 0;
    private SwipeRefreshLayout swipeContainer;
    private ListView listView;
    private ProgressBar mProgressBottom;
    Menu mMenu = null;

    /**
     * Scroll direction and state kept between scroll callbacks, used to decide whether to show or
     * hide the activity's action menu.
     */
    private boolean mIsScrollingUp;
    private int mIsScrollingState;
    private int mLastFirstVisibleItem;

    /**
     * Holds the list and scroll state captured when the search bar opens, so searchBarClosed can
     * put them back without a new fetch.
     */
    List<ChannelDescription> tempList = new ArrayList<>();
    Parcelable state = null;

    /**
     * True from when a search fetch starts until onChannelListLoaded, so the scroll listener
     * cannot fire a next-page request on top of it.
     */
    private boolean loadingChannels = false;
    private String searchFilter="";
    private Handler searchHandler = new Handler();
    private Handler loadCategoryHandler;
    private Runnable loadCategoryRunnable;
    /**
     * Posted by setFilter; runs a search fetch from the first page and, when the controller
     * accepts it, shows the spinner and empties the visible list through applyRefreshing.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            preLast = 0;
            if (mAppController.loadChannelListHome(searchFilter, "search")) {
                applyRefreshing(true, true);
                loadingChannels = true;
            }
        }
    };

    /**
     * Registers the receiver that opens the category filter; the matching unregister is in
     * onDestroy, so the two must stay paired with the fragment's life.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (AppController.DEBUG) Log.d(TAG, "onCreate");

        if (null != getArguments() && getArguments().containsKey("IS_FAVORITE"))
            isFavorite = getArguments().getBoolean("IS_FAVORITE");
        else
            isFavorite = false;

        channelListController = mAppController.getChannelListController();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(openChannelCategoryFilterActivity, new IntentFilter("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY"));

        loadCategoryHandler = new Handler();
        // Polls every 300 ms until the app controller holds more than two categories, then fills
        // the strip and starts a home load. Removing pending callbacks first keeps at most one
        // poll queued, even when onResume also posts it.
        loadCategoryRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.log("CHANNELLISTLOG", "loadCategoryRunnable -> run");
                loadCategoryHandler.removeCallbacks(loadCategoryRunnable);
                if (mAppController.getChannelCategories().size() > 2) {
                    categoryList.clear();
                    categoryList.addAll(mAppController.getChannelCategories());
                    categoryAdapter.notifyDataSetChanged();
                    mAppController.loadChannelListHome();
                } else {
                    Logger.log("CHANNELLISTLOG", "loadCategoryRunnable -> run: Categories not loaded");
                    loadCategoryHandler.postDelayed(loadCategoryRunnable, 300);
                }
            }
        };
    }

    /**
     * Builds the list, the pull-to-refresh container and the category strip, and wires the scroll,
     * click and refresh listeners. The adapter reads channelList, which is replaced with an empty
     * list here and filled later by loadChannelList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {

        if (AppController.DEBUG) Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_channel_list, parent, false);

        listView = (ListView) v.findViewById(R.id.list_view);
        mProgressBottom = (ProgressBar) v.findViewById(R.id.progress_bottom);

        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh drops the cached list for the selected category and asks for
                // page one; if the controller declines the load, the spinner is stopped at once
                // since no callback will stop it.
                preLast = 0;
                mAppController.getChannelListController().clearChannelList(mAppController.getSelectedChannelCategoryId());
                if (!mAppController.loadChannelListHome(searchFilter)) {
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        // Categories
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        categoryRecyclerView = (RecyclerView) v.findViewById(R.id.category_recycler);
        categoryAdapter = new ChannelCategoryAdapter(getContext(), categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryRecyclerView.setLayoutManager(manager);
        categoryHeader = v.findViewById(R.id.category_header);
        categorySelector = v.findViewById(R.id.category_selector);

        btnCloseCategory = (ImageButton) v.findViewById(R.id.btn_category_close);
        txtCategoryName = (TextView) v.findViewById(R.id.txt_category_name);

        btnCloseCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCategoryFilter();

            }
        });

        swipeContainer.setColorSchemeResources(R.color.accentColor);

        channelList = new ArrayList<>();
        adp = new ChannelListAdapter();
        listView.setAdapter(adp);

        // Detect when should load another channel
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                mIsScrollingState = i;
            }

            // Tracks direction by comparing the first visible row with the previous callback's,
            // and asks for the next page once the last row comes into view.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Determine if the view is scrolling up or down
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    mIsScrollingUp = false;
                } else if (firstVisibleItem < mLastFirstVisibleItem) {
                    mIsScrollingUp = true;
                }
                mLastFirstVisibleItem = firstVisibleItem;
                Log.d("SCROLLLOG", "onScrollStateChanged: " + mIsScrollingState + " - mIsScrollingUp: " + mIsScrollingUp);

                //Show/hide the actionmenu
                try {
                    // Scrolling up always shows the action menu, while scrolling down hides it
                    // only while the list is moving; the cast fails if the host is not
                    // MyMainActivity, and the catch ignores that.
                    if (mIsScrollingUp) {
                        ((MyMainActivity) getActivity()).showActionMenu();
                    } else if (mIsScrollingState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        ((MyMainActivity) getActivity()).hideActionMenu();
                    }
                } catch (Exception e) {
                }


                final int lastItem = firstVisibleItem + visibleItemCount;

                // The second test keeps a list that fits on one screen from paging. Example: first
                // 12, visible 8, total 20 gives lastItem 20, so a request is made once and preLast
                // becomes 20, blocking repeats until the total grows or preLast is reset.
                if (lastItem == totalItemCount && totalItemCount > visibleItemCount) {
                    if (preLast != lastItem && !loadingChannels) { //to avoid multiple calls for last item
                        preLast = lastItem;

                        // Bottom padding is 16 dp by default and grows to 60 dp when a page
                        // request is made, leaving room for the bottom progress bar; at density 3
                        // that is 48 and 180 pixels.
                        listView.setPadding(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 16));

                        // Next pages are not loaded on satellite networks
                        if (!mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                            mAppController.loadChannelListNextPage(searchFilter);
                            mProgressBottom.setVisibility(View.VISIBLE);
                            listView.setPadding(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 60));
                        }
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Section 4 rows first have every stored invite for that channel given status 3
                // and their notification cancelled, using the invite id's hash as the notification
                // id; then any row asks, by local broadcast, to enter the channel by name.
                ChannelDescription channel = channelList.get(position);

                if (channel.getSection() == 4){
                    List<Invite> invites = MyDatabaseHelper.getInstance().getInvitesToChannel(channel.getName());
                    for (Invite invite : invites) {
                        MyDatabaseHelper.getInstance().setInviteStatus(invite.getId(), 3);
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(invite.getId().hashCode());
                    }
                }

                Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
                intent.putExtra("EXTRA_CHANNEL", channel.getName());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        if (isFavorite) {
            swipeContainer.setRefreshing(true);
        }

        return v;
    }

    /**
     * The host must be a MyBaseActivity, otherwise the cast throws; the activity is handed this
     * fragment on every attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (AppController.DEBUG) Log.d(TAG, "onAttach");

        ((MyBaseActivity) getActivity()).onChannelFragmmentAttach(this);
    }

    /**
     * Order matters here: preLast is reset, the cached model is shown at once, categories are
     * filled or polled, and only then is a fresh home load requested. No load is requested while
     * the "search" category is selected with an empty filter.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppController.DEBUG) Log.d(TAG, "onResume");

        refreshView();

        loadChannelList();

        try {
            ((MyMainActivity) getActivity()).showActionMenu();
        } catch (Exception e) {
        }

        // More than two categories counts as loaded; the strip is filled only when still empty, so
        // repeated resumes do not duplicate entries.
        if (mAppController.getChannelCategories().size() > 2) {
            if (categoryList.isEmpty()) {
                categoryList.addAll(mAppController.getChannelCategories());
                categoryAdapter.notifyDataSetChanged();
            }
            scrollCategoryRecyclerViewToPosition(mAppController.getSelectedChannelCategoryIndex());
        } else {
            loadCategoryHandler.removeCallbacks(loadCategoryRunnable);
            loadCategoryHandler.postDelayed(loadCategoryRunnable, 300);
        }

        if (!mAppController.getSelectedChannelCategoryId().equalsIgnoreCase("search") || !searchFilter.isEmpty()){
            if ( mAppController.loadChannelListHome(searchFilter) ) {
                swipeContainer.setRefreshing(true);
            }
        }

        // mMenu stays null until onCreateOptionsMenu has run, and the catch absorbs the exception
        // that raises on an early resume. Disabling the selector here is what makes the isEnabled
        // checks elsewhere keep it hidden in satellite mode.
        if (mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
            categorySelector.setEnabled(false);
            categorySelector.setVisibility(View.GONE);
            try {
                mMenu.findItem(R.id.menu_refresh).setVisible(true);
            } catch (Exception e) {
            }
        } else {
            if (isSearchBarOpened){
                categorySelector.setVisibility(View.GONE);
            } else {
                categorySelector.setVisibility(View.VISIBLE);
            }
            categorySelector.setEnabled(true);
            try {
                mMenu.findItem(R.id.menu_refresh).setVisible(false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(openChannelCategoryFilterActivity);
    }

    /**
     * Returns a copy, so clearing or refilling channelList never changes the controller's model
     * list.
     */
    private List<ChannelDescription> getChannelList() {
        List<ChannelDescription> list = channelListController.getChannelListModel().getChannelList();
        return new ArrayList<>(list);
    }

    /**
     * Empties the shown list and resets the filter header; the selector comes back only if it is
     * enabled, so satellite mode keeps it hidden.
     */
    public void clearChannelList() {
        channelList.clear();
        mProgressBottom.setVisibility(View.GONE);
        categoryHeader.setVisibility(View.GONE);
        if (categorySelector.isEnabled()) categorySelector.setVisibility(View.VISIBLE);
        showCategoryFilter = false;

        if (adp != null) adp.notifyDataSetChanged();
    }

    /**
     * Replaces channelList with a fresh copy of the model, marks section headers, and sets the
     * header and selector to match the filter state. Returns early while the search bar is open
     * with no text, so the emptied search view is not refilled. Exceptions, such as views not yet
     * created, are printed and not thrown.
     */
    private void loadChannelList() {
        Log.d("CHANNELLISTLOG", "loadChannelList");
        if (isSearchBarOpened && searchFilter.isEmpty()) return;
        try {
            channelList = getChannelList();
            updateHeaders();
            if (adp != null) adp.notifyDataSetChanged();

            swipeContainer.setRefreshing(false);

            // Updates
            if (!isSearchBarOpened) {
                if (showCategoryFilter) {
                    categoryHeader.setVisibility(View.VISIBLE);
                    categorySelector.setVisibility(View.GONE);
                    // Name
                    txtCategoryName.setText(mAppController.getSelectedChannelCategory().getLocalizedName(getContext()));
                } else {
                    categoryHeader.setVisibility(View.GONE);
                    if (categorySelector.isEnabled()) categorySelector.setVisibility(View.VISIBLE);
                }
            }

            mProgressBottom.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe because it can be called before onCreateView has created the container.
     */
    public void setRefreshing(boolean isRefreshing) {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(isRefreshing);
        }
    }

    /**
     * The refresh item is shown here only in satellite mode; the menu is kept in mMenu so onResume
     * can toggle the item when the setting changes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_channel_list_fragment, menu);
        if (mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
            menu.findItem(R.id.menu_refresh).setVisible(true);
        }
        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Search is not handled here but broadcast with action code 1 to whatever opens the search
        // bar. Refresh behaves like a pull-to-refresh.
        if (itemId == R.id.menu_search) {
            Intent intent = new Intent("SEARCH_BAR_ACTIONS");
            intent.putExtra("EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        } else if (itemId == R.id.menu_refresh) {
            mAppController.getChannelListController().clearChannelList(mAppController.getSelectedChannelCategoryId());
            if (!mAppController.loadChannelListHome(searchFilter)) swipeContainer.setRefreshing(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 is the one used by the receiver that launches the category filter
        // activity. An empty selected category id is treated as "All" and hides the filter header.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) { // Category apply category filter
            Log.d("CHANNELLISTLOG", "onActivityResult: category filter applied");
            clearChannelList();
            if (!mAppController.getSelectedChannelCategoryId().isEmpty()) {
                categoryHeader.setVisibility(View.VISIBLE);
                categorySelector.setVisibility(View.GONE);
                showCategoryFilter = true;
                // Name
                txtCategoryName.setText(mAppController.getSelectedChannelCategory().getLocalizedName(getContext()));
            } else { // All
                categoryHeader.setVisibility(View.GONE);
                if (categorySelector.isEnabled()) categorySelector.setVisibility(View.VISIBLE);
                showCategoryFilter = false;
            }
        }
    }

    /**
     * Clears loadingChannels before redrawing so the scroll listener may page again; scrolls to
     * the top only when asked and there is something to show.
     */
    @Override
    public void onChannelListLoaded(boolean scrollToTop) {
        loadingChannels = false;
        Log.d("CHANNELLISTLOG", "onChannelList: scrollTop: " + scrollToTop);
        loadChannelList();
        if (scrollToTop && !channelList.isEmpty() && listView != null) {
            listView.setSelection(0);
        }
    }

    @Override
    public void scrollTop() {
        if (channelList != null && !channelList.isEmpty() && listView != null) {
            listView.setSelection(0);
        }
    }

    @Override
    public void applyFilter(CharSequence query, boolean isRemove) {
        setFilter(query, isRemove);
    }

    @Override
    public void applyRefreshing(boolean isRefreshing, boolean preventFetch) {
        setRefreshing(isRefreshing);
        if (preventFetch && channelListController.getChannelListModel().getOffset() == 0) {
            channelList.clear();
            adp.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshView() {
        Log.d("CHANNELLISTLOG", "refreshView");
        preLast = 0;
    }

    /**
     * Reads channelList directly, so every change to that list must be followed by
     * notifyDataSetChanged. Row views are recycled, which is why each branch in getView sets every
     * visibility and colour it touches rather than relying on defaults.
     */
    private class ChannelListAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            if (channelList != null) {
                return channelList.size();
            } else {
                return 0;
            }
        }

        @Override
        public ChannelDescription getItem(int pos) {
            return channelList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @SuppressLint({"DefaultLocale"})
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final ChannelDescription item = getItem(position);
            Holder holder;
            ChannelCategory channelCategory;

            if (v == null) {
                LayoutInflater vi = getActivity().getLayoutInflater();
                v = vi.inflate(R.layout.channel_list_simple_row, null);

                holder = new Holder();
                holder.topic = (TextView) v.findViewById(R.id.listText);
                holder.channel = (TextView) v.findViewById(R.id.listSubText);
                holder.count = (TextView) v.findViewById(R.id.listCount);
                holder.avatar = (SimpleDraweeView) v.findViewById(R.id.listIcon);
                holder.featuredImage = (SimpleDraweeView) v.findViewById(R.id.featured_image);
                holder.header = (ViewGroup) v.findViewById(R.id.header);
                holder.footer = (ViewGroup) v.findViewById(R.id.footer);
                holder.btnAllFavorites = (Button) v.findViewById(R.id.btn_all_favorites);
                holder.headerMargin = (ViewGroup) v.findViewById(R.id.margin);
                holder.headerTitle = (TextView) v.findViewById(R.id.title);
                holder.separator = v.findViewById(R.id.list_separator);
                holder.featSeparator = (ViewGroup) v.findViewById(R.id.list_featured_separator);
                holder.newsCircle = (ImageView) v.findViewById(R.id.news_circle);
                holder.category = (TextView) v.findViewById(R.id.listCat);
                holder.categoryRow = (ViewGroup) v.findViewById(R.id.category_row);
                holder.countIcon = (ImageView) v.findViewById(R.id.count_icon);
                holder.followersIcon = (ImageView) v.findViewById(R.id.count_followers);

                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }

            // Topic
            String channelDisplayName = item.getName();
            // Channel names ending in the configured user suffix are shown with exactly that many
            // trailing characters removed; the topic falls back to this display name when empty.
            if (channelDisplayName.endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                channelDisplayName = channelDisplayName.substring(0, channelDisplayName.length() - mAppController.getAppSettings().getUserChannelSuffix().length());
            }
            // With an active channel filter, both name and topic go through
            // ChatUtils.applyHighlight with the accent colour; otherwise plain text is set.
            if (mAppController.getChannelFilter() != null && !mAppController.getChannelFilter().isEmpty()) {
                holder.channel.setText(ChatUtils.applyHighlight(channelDisplayName, mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));
                if (!item.getTopic().isEmpty()) {
                    holder.topic.setText(ChatUtils.applyHighlight(item.getTopic(), mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));
                } else {
                    holder.topic.setText(ChatUtils.applyHighlight(channelDisplayName, mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));
                }
            } else {
                holder.channel.setText(channelDisplayName);
                if (!item.getTopic().isEmpty()) {
                    holder.topic.setText(item.getTopic());
                } else {
                    holder.topic.setText(channelDisplayName);
                }
            }
            // Satellite mode always shows the total user count with its icon. Otherwise the
            // follower count and icon appear only from 10 followers up, so 9 hides both and 10
            // shows "10".
            if (mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                // Show the users count instead of the followers
                holder.countIcon.setVisibility(View.VISIBLE);
                holder.followersIcon.setVisibility(View.GONE);
                holder.count.setText(String.valueOf(item.getTotalUsers()));
            } else {
                holder.countIcon.setVisibility(View.GONE);
                if (item.getFollowers() >= 10) {
                    holder.count.setText(String.valueOf(item.getFollowers()));
                    holder.count.setVisibility(View.VISIBLE);
                    holder.followersIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.count.setVisibility(View.GONE);
                    holder.followersIcon.setVisibility(View.GONE);
                }
            }



            holder.footer.setVisibility(View.GONE);

            // Header
            if ((mAppController.getSelectedChannelCategoryId().equalsIgnoreCase(mAppController.getActivityChannelCategoryId()) || mAppController.getSelectedChannelCategoryId().equalsIgnoreCase("all_cats")) && item.hasHeader()) {
                String headerStr = "";
                if (item.getSection() == 1) {
                    headerStr = "Recomendado";
                } else if (item.getSection() == 0) {
                    headerStr = "Recentes";
                } else if (item.getSection() == 2) {
                    headerStr = "Favoritos";
                } else if (item.getSection() == 3) {
                    headerStr = "Meu canal";
                } else if (item.getSection() == 4) {
                    headerStr = "Outros";
                }
                if (position == 0 || getItem(position - 1).getSection() == 1) {
                    holder.headerMargin.setVisibility(View.GONE);
                } else {
                    holder.headerMargin.setVisibility(View.VISIBLE);
                }
                holder.headerTitle.setText(headerStr);
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setClickable(true);
            } else {
                holder.header.setVisibility(View.GONE);
            }

            // Avatar
            String avatarUrl;
            // Avatar source in order: satellite mode always uses the channel thumbnail; otherwise
            // the item's own URL; else the user's thumbnail when a user is set; else the channel
            // thumbnail. Names are lowercased before building the thumbnail URI.
            if (mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                avatarUrl = AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(item.getName().toLowerCase());
            } else if (!item.getAvatarUrl().isEmpty()) {
                avatarUrl = item.getAvatarUrl();
            } else {
                if (item.getUser()!=null) {
                    avatarUrl = AppController.getInstance().getAppSettings().getUserAvatarThumbUri(item.getUser().toLowerCase());
                } else {
                    avatarUrl = AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(item.getName().toLowerCase());
                }
            }
            holder.avatar.setImageURI(Uri.parse(avatarUrl));

            // News
            if (item.hasNews()) {
                holder.newsCircle.setVisibility(View.VISIBLE);
            } else {
                holder.newsCircle.setVisibility(View.INVISIBLE);
            }

            // Category
            if (mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                holder.categoryRow.setVisibility(View.GONE);
            } else {
                holder.categoryRow.setVisibility(View.VISIBLE);

                holder.category.setText(getString(R.string.other_category));
                if (item.getCategory() != null) {
                    channelCategory = mAppController.getChannelCategory(item.getCategory());
                    if (channelCategory != null) {
                        holder.category.setText(channelCategory.getLocalizedName(getContext()));
                    }
                }
            }

            // Featured
            if (item.getSection() == 1 && searchFilter.isEmpty()) {

                if (!mAppController.getAppSettings().optimizedForSatelliteNetwork()
                        && item.getFeaturedImageUrl() != null && !item.getFeaturedImageUrl().isEmpty()) {

                    holder.featuredImage.setVisibility(View.VISIBLE);
                    holder.featuredImage.setImageURI(Uri.parse(item.getFeaturedImageUrl()));

                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                    // Height follows screen width: 1080 pixels wide gives round(1080 / 3.2143) =
                    // 336 pixels.
                    int imageHeight = Math.round(displayMetrics.widthPixels / 3.2143f);

                    ViewGroup.LayoutParams params = holder.featuredImage.getLayoutParams();
                    params.height = imageHeight;
                    holder.featuredImage.setLayoutParams(params);

                    if (holder.separator != null) holder.separator.setVisibility(View.GONE);
                    if (holder.featSeparator != null) {
                        holder.featSeparator.setVisibility(View.VISIBLE);
                        float scale = displayMetrics.density;
                        ViewGroup.LayoutParams paramsSep = holder.featSeparator.getLayoutParams();

                        // The separator under a featured row is 16 dp when the next row starts a
                        // section and 8 dp otherwise; the bounds check keeps the last row from
                        // reading past the list.
                        int pos = position + 1;
                        // If the next item has a section header, reserve a bigger separator...
                        if (pos < channelList.size() && getItem(pos).hasHeader()) {
                            int pixels = (int) (16 * scale);
                            paramsSep.height = pixels;
                            holder.featSeparator.setLayoutParams(paramsSep);
                        } else {
                            int pixels = (int) (8 * scale);
                            paramsSep.height = pixels;
                            holder.featSeparator.setLayoutParams(paramsSep);
                        }
                    }

                    holder.header.setBackgroundColor(AppController.getColor(getContext(), R.color.featured_channel_header_bg));
                } else {
                    holder.featuredImage.setVisibility(View.GONE);
                    holder.header.setBackgroundColor(AppController.getColor(getContext(), R.color.white));
                    holder.featuredImage.setVisibility(View.GONE);
                    if (holder.separator != null) holder.separator.setVisibility(View.VISIBLE);
                    if (holder.featSeparator != null) holder.featSeparator.setVisibility(View.GONE);
                }

            } else {
                holder.header.setBackgroundColor(AppController.getColor(getContext(), R.color.white));
                holder.featuredImage.setVisibility(View.GONE);
                if (holder.separator != null) holder.separator.setVisibility(View.VISIBLE);
                if (holder.featSeparator != null) holder.featSeparator.setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * Child views of one list row, looked up once at inflation and reused through the row's tag.
     */
    private static class Holder {
        TextView channel;
        TextView topic;
        TextView count;
        SimpleDraweeView avatar;
        SimpleDraweeView featuredImage;
        ViewGroup header;
        ViewGroup footer;
        TextView headerTitle;
        ViewGroup headerMargin;
        Button btnAllFavorites;
        View separator;
        ViewGroup featSeparator;
        ImageView newsCircle;
        TextView category;
        ViewGroup categoryRow;
        ImageView countIcon;
        ImageView followersIcon;
    }

    /**
     * Stores the query and cancels any pending search; a new search is posted only when isRemove
     * is true, otherwise the text is kept for the next load.
     */
    private void setFilter(CharSequence query, boolean isRemove) {
        searchFilter = query.toString();
        searchHandler.removeCallbacks(searchRunnable);
        if (isRemove) {
            searchHandler.post(searchRunnable);
        }
    }

    /**
     * Marks the first row of each run of equal section values. Sections 1,1,0,2,2 put headers on
     * rows 0, 2 and 3; a section that reappears after another gets a second header.
     */
    private void updateHeaders(){
        if (channelList.size() > 0){
            int section = -1;
            for (ChannelDescription channel: channelList){
                if (channel.getSection() != section){
                    section = channel.getSection();
                    channel.setHasHeader(true);
                } else {
                    channel.setHasHeader(false);
                }
            }
        }
    }

    /**
     * Saves the current rows and scroll state, empties the view and selects the "search" category,
     * which onResume then treats as needing a filter before loading.
     */
    @Override
    public void searchBarOpened() {
        isSearchBarOpened = true;
        //Save the current list in a temp list and clear the view
        tempList.clear();
        tempList.addAll(channelList);
        state = listView.onSaveInstanceState();
        channelList.clear();
        if (adp != null) adp.notifyDataSetChanged();
        categorySelector.setVisibility(View.GONE);
        categoryHeader.setVisibility(View.GONE);

        mAppController.setSelectedChannelCategoryId("search");

    }

    /**
     * Restores the header or selector to match the filter state, then the stashed rows. The list
     * is hidden and its scroll state restored 50 ms later, after the adapter change has been
     * applied, before it is shown again.
     */
    @Override
    public void searchBarClosed() {
        isSearchBarOpened = false;
        searchFilter = "";
        mAppController.clearChannelFilter();
        //Restore the temporary list
        if (showCategoryFilter){
            categorySelector.setVisibility(View.GONE);
            categoryHeader.setVisibility(View.VISIBLE);
        } else {
            if (categorySelector.isEnabled()) categorySelector.setVisibility(View.VISIBLE);
            categoryHeader.setVisibility(View.GONE);
            scrollCategoryRecyclerViewToPosition(mAppController.getSelectedChannelCategoryIndex());
        }
        channelList.clear();
        channelList.addAll(tempList);
        tempList.clear();
        if (adp != null) adp.notifyDataSetChanged();

        // The Handler is created on the calling thread's looper, so the delayed restore runs on
        // that same thread.
        listView.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != null) {
                    listView.onRestoreInstanceState(state);
                }
                listView.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    @Override
    public void updateFriends(NotificationParams params) {
        // Not used in this fragment
    }

    @Override
    public void updateConversationStatus(final long conversationId, final int status, boolean ignoreInstance) {
        // Not used in this fragment
    }

    @Override
    public void updateConversationStatus(NotificationParams params){
        // Not used in this fragment
    }

    @Override
    public void updateConversation(NotificationParams params) {
        // Not used in this fragment
    }

    /**
     * Re-aligns the category strip with the selected category whenever this page is selected.
     */
    @Override
    public void onSelected() {
        scrollCategoryRecyclerViewToPosition(mAppController.getSelectedChannelCategoryIndex());
    }

    /**
     * Empties the list and cancels a queued search but leaves the search bar state as it is.
     */
    @Override
    public void clearSearch() {
        searchFilter = "";
        channelList.clear();
        adp.notifyDataSetChanged();
        searchHandler.removeCallbacks(searchRunnable);
    }

    /**
     * Remembers the current category before opening the filter activity, so closing the filter can
     * return to it.
     */
    private BroadcastReceiver openChannelCategoryFilterActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            lastCategory = mAppController.getSelectedChannelCategoryId();

            Intent intentCategoryFilter = new Intent(getContext(), MyChannelCategoryFilterActivity.class);
            startActivityForResult(intentCategoryFilter, 100);
        }
    };

    /**
     * Returns to the category saved when the filter activity was opened, clears the list and
     * requests page one, showing the spinner only if the controller accepted the load.
     */
    @Override
    public void closeCategoryFilter() {
        mAppController.setSelectedChannelCategoryId(lastCategory);
        scrollCategoryRecyclerViewToPosition(mAppController.getSelectedChannelCategoryIndex());
        clearChannelList();
        if (mAppController.loadChannelListHome(searchFilter)) {
            swipeContainer.setRefreshing(true);
        }
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses where to scroll the strip. For a position strictly between the first and last index,
     * it scans down to index 1 for the first primary category i and uses pos + i; e.g. pos 6 with
     * index 4 primary gives 10. Results below 5 scroll to 0.
     */
    private void scrollCategoryRecyclerViewToPosition(int pos) {
        int sectionPos = pos;
        if (pos > 0 && pos < categoryList.size() - 1) {
            for (int i = pos; i > 0; i--) {
                if (categoryList.get(i).isPrimary()) {
                    sectionPos = pos + i;
                    break;
                }
            }
        }
        int newPos = sectionPos < 5 ? 0 : sectionPos;
        categoryRecyclerView.scrollToPosition(newPos);
    }
}
