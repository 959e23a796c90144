/*
 * Shows the channel list as a grid of rows and featured cards, with a horizontal category strip
 * above it, and keeps both in step with the controller's channel list manager. Lifecycle callbacks
 * set up the handlers, restore the last category and, in onResume, ask the controller for
 * channels. When data arrives, onConnectionChanged or reloadChannelsAndScroll copies and sorts the
 * manager's current list into channelList, marks the section headers and posts an adapter refresh.
 * Search mode saves the shown list, switches the controller to the "search" category and puts the
 * list back on close. Every adapter refresh goes through notifyAdapterWhenIdle, so it waits until
 * the RecyclerView is not computing a layout.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.call.audio.AppController;
import app.channel.category.ChannelCategoryAdapter;
import app.channel.list.ChannelBackupCache;
import app.channel.list.ChannelList;
import app.channel.list.ChannelListManager;
import app.chat.attachment.AttachmentCategory;
import app.model.CachedChannel;
import app.model.CallRequest;
import app.storage.ChatDatabase;
import app.util.MessageActions;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification;
import app.util.Logger2;
import tv.ip.mano.R;
import tv.ip.my.activities.FavoriteChannelsActivity;
import tv.ip.my.activities.MyChannelCategoryFilterActivity;
import tv.ip.my.activities.MyMainActivity;

/**
 * Also acts as a tab of MyMainActivity and as a controller listener. Most state lives in public
 * fields shared between lifecycle callbacks, the search callbacks and the inner adapter, so
 * changing one flag can change what several callbacks show.
 */
public class ChannelListFragment extends ControllerFragment implements MyMainActivity.TabContent {

    /**
     * Adapter position used by every "scroll to top" in this class.
     */
    public static final int DEFAULT_POSITION = 0;

    public RecyclerView channelRecycler;
    public RecyclerView.Adapter channelAdapter;
    public ProgressBar bottomProgress;
    public LinearLayoutManager categoryLayoutManager;
    public RecyclerView categoryRecycler;
    public RecyclerView.Adapter categoryAdapter;
    public ImageButton closeCategoryButton;
    public TextView categoryNameText;
    public View categoryHeader;
    public View categorySelector;
    public ChannelListManager channelController;

    /**
     * The sorted snapshot the adapter reads. It is separate from the manager's list, so clearing
     * it (search, reset) does not touch the manager's data.
     */
    public List<CachedChannel> channelList;

    /**
     * Read from the IS_FAVORITE argument in onCreate; when true, the refresh spinner is shown as
     * soon as the view is built.
     */
    public boolean isFavoriteList = false;
    /**
     * True while the user has picked a category in the filter activity; the category name header
     * then replaces the category strip.
     */
    public boolean	categoryFiltered = false;
    /**
     * True between onSearchStarted and onSearchClosed; while set, refreshChannelList leaves the
     * header and strip alone.
     */
    public boolean searchActive = false;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * The same list object is handed to ChannelCategoryAdapter, so it is refilled with
     * clear/addAll and never replaced.
     */
    public List<AttachmentCategory> categories = new ArrayList<>();
    /**
     * The controller category saved when the filter activity is opened; the header's close button
     * switches back to it.
     */
    public String selectedCategory = "";

    /**
     * Retry pair for an empty list: refreshChannelList posts retryRunnable after 10 s while
     * nothing is shown, and each run bumps retryCount.
     */
    public Handler retryHandler;
    public Runnable retryRunnable;
    public int retryCount = 0;
    /**
     * Last adapter position that triggered loadMore. Binding the same last row again does not page
     * again; resetting it to 0 lets the last row trigger once more.
     */
    public int lastLoadedPosition = 0;
    /**
     * Set when there are at most three categories; while true, showCategorySelector does nothing,
     * whatever the other callers want.
     */
    public boolean categorySelectorSuppressed = false;
    /**
     * Polls every 300 ms until the controller holds more than two categories, then copies them
     * into the strip.
     */
    public Handler dataPollHandler;
    public Runnable dataPollRunnable;
    public Handler mainHandler;

    /**
     * Grid column count. With 1, both view types fill the whole row and section headers can be
     * drawn; headers are skipped for any other value.
     */
    public int spanCount = 1;
    public GridLayoutManager gridLayoutManager;
    /**
     * Stays null until onCreateOptionsMenu runs; onResume's menu access is wrapped in try blocks
     * that drop the exception in that case.
     */
    public Menu optionsMenu = null;

    /**
     * Snapshot of channelList taken in onSearchStarted and copied back in onSearchClosed.
     */
    public List<CachedChannel> channelsBeforeSearch = new ArrayList<>();
    /**
     * Set when a search request is accepted and cleared in reloadChannelsAndScroll; while set,
     * reaching the last row does not call loadMore.
     */
    public boolean searchPending = false;
    public String searchQuery = "";
    /**
     * Runs searchRunnable; filter removes any pending run before posting, so at most one search is
     * queued.
     */
    public Handler searchHandler = new Handler();
    /**
     * Starts a search for searchQuery under the "search" category. When the controller accepts the
     * request, the spinner is shown and the current list is re-rendered through
     * onConnectionChanged.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Paging restarts, so the first last-row bind of the results may load more.
            lastLoadedPosition = 0;
            if (controller.requestChannelList(searchQuery, "search"))
            {
                onConnectionChanged(true, true, false);
                searchPending = true;
            }
        }
    };
    /**
     * When scrolling stops, saves the last visible position into the current ChannelList's
     * pendingCount; onConnectionChanged can scroll back to it.
     */
    public RecyclerView.OnScrollListener scrollListener;
    /**
     * Size of featured card images, worked out once in onCreateView from the screen width and
     * spanCount.
     */
    public int cardImageHeight;
    public int cardWidth;

    /**
     * Adapter view types: simple rows fill every column, featured cards take one column.
     */
    final static int VIEW_TYPE_SIMPLE = 0;
    final static int VIEW_TYPE_FEATURED = 1;
    public View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if(AppController.DEBUG)
            Log.d("ChannelListFragment", "onCreate");

        Bundle fragArguments = getArguments();

        // A missing bundle or key gives false.
        isFavoriteList = (fragArguments != null && fragArguments.containsKey("IS_FAVORITE") ?
                fragArguments.getBoolean("IS_FAVORITE") : false);

        channelController = controller.channelListManager;

        dataPollHandler = new Handler();

        dataPollRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Drops any queued copy first, so onResume and this method never leave two polls
                // running.
                dataPollHandler.removeCallbacks(dataPollRunnable);
                // More than two categories counts as loaded. Below that, the poll posts itself
                // again every 300 ms until enough arrive.
                if (controller.getCategories().size() > 2)
                {
                    categories.clear();
                    categories.addAll(controller.getCategories());
                    notifyAdapterWhenIdle(mainHandler, categoryRecycler, categoryAdapter);
                    controller.loadCategories();
                }
                else
                {
                    dataPollHandler.postDelayed(dataPollRunnable, 300);
                }
                // Worked cases: three categories hide the strip and set the suppression flag; four
                // clear the flag and show it again.
                if (categories.size() <= 3)
                {
                    categorySelectorSuppressed = true;
                    hideCategorySelector();
                }
                else if (categorySelectorSuppressed)
                {
                    categorySelectorSuppressed = false;
                    showCategorySelector();
                }
            }
        };

        // Without an attached activity mainHandler stays null, and notifyAdapterWhenIdle then
        // skips every refresh.
        if (getActivity() != null)
            mainHandler = new Handler(getActivity().getMainLooper());

        searchQuery = "";
        controller.filterText = "";
        // The saved category is used only if the controller still knows it and it is visible;
        // otherwise, or when none was saved, defaultCategory is used.
        String lastCategory = controller.settings.lastCategory;

        if (lastCategory != null)
        {
            AttachmentCategory category = controller.getAttachmentCategory(lastCategory);
            if (category == null || !category.visible)
                lastCategory = controller.defaultCategory;
        }
        else
            lastCategory = controller.defaultCategory;

        controller.setCategory(lastCategory);

        // Bound to the controller context's main looper, so retries run on the UI thread even when
        // this fragment has no activity yet.
        retryHandler = new Handler(controller.context.getMainLooper());
        retryRunnable = new Runnable()
        {
            @Override
            public void run() {
                if (AppController.DEBUG)
                    Log.d("CHANNELLISTLOG", "retryLoadChannelRunnable.run - retryCount: " + retryCount);
                // A retry only reloads categories; it does not reset the list or the counter.
                controller.loadCategories();
                retryCount++;
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_channel_list_fragment, menu);

        if(controller.settings.isOptimizedOrTvTuner())
           menu.findItem(R.id.menu_refresh).setVisible(true);

        boolean isTvTuner = controller.settings.isTvTuner;
        if(isTvTuner)
            menu.findItem(R.id.menu_search).setVisible(false);

        optionsMenu = menu;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parentView, Bundle savedInstanceState) {

        if(AppController.DEBUG)
            Log.d("ChannelListFragment", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_channel_list, parentView, false);

        this.channelRecycler = view.findViewById(R.id.list_view);
        this.bottomProgress = view.findViewById(R.id.progress_bottom);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                 // A pull empties the manager's list for the current category and requests it
                 // again from the start. If the controller does not start a request, the spinner
                 // is stopped at once so it does not hang.
                 lastLoadedPosition = 0;
                 controller.channelListManager.clearList(controller.category);
                 if (!controller.requestChannelList(searchQuery, controller.category))
                     swipeRefresh.setRefreshing(false);
             }
        });

        // Kept in a field because scrollCategoryIntoView reads its visible range.
        categoryLayoutManager = new LinearLayoutManager(getContext(),  LinearLayoutManager.HORIZONTAL, false);
        categoryRecycler = view.findViewById(R.id.category_recycler);

        categoryAdapter = new ChannelCategoryAdapter(getContext(), categories);

        this.categoryRecycler.setAdapter(categoryAdapter);
        this.categoryRecycler.setLayoutManager(categoryLayoutManager);
        categoryHeader = view.findViewById(R.id.category_header);
        categorySelector = view.findViewById(R.id.category_selector);
        closeCategoryButton = view.findViewById(R.id.btn_category_close);
        categoryNameText = view.findViewById(R.id.txt_category_name);

        closeCategoryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaves the filtered view: goes back to the category saved before the filter
                // activity opened, scrolls the strip to it, clears the list and requests channels.
                // The spinner is shown only if a request started.
                controller.setCategory(selectedCategory);
                scrollCategoryIntoView(controller.getScrollPosition());
                resetChannelList();
                if (controller.requestChannelList(searchQuery, controller.category))
                    swipeRefresh.setRefreshing(true);
                notifyAdapterWhenIdle(mainHandler, categoryRecycler, categoryAdapter);
            }
        });

        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(R.color.accentColor);
        // Starts empty, so the adapter shows nothing until a refresh copies the manager's list.
        channelList = new ArrayList<>();

        gridLayoutManager = new GridLayoutManager(getContext(),  spanCount);

        // Simple rows span all columns, featured cards take one column
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Featured items take one column and everything else spans the full row. With
                // spanCount 1 both sizes are 1 and each item fills the row.
                int viewType = channelAdapter.getItemViewType(position);
                switch (viewType)
                {
                    case VIEW_TYPE_SIMPLE:
                        return spanCount;
                    case VIEW_TYPE_FEATURED:
                        return 1;
                }

                return -1;
            }
        });

        this.channelRecycler.setLayoutManager(gridLayoutManager);
        channelAdapter = new ChannelAdapter();
        this.channelRecycler.setAdapter(channelAdapter);

        // Records the position only once scrolling ends, not on every scroll frame.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ChannelList channelList = channelController.getCurrentList();
                    // onPause later overwrites this with the first visible position.
                    channelList.pendingCount = gridLayoutManager.findLastVisibleItemPosition();
                }
            }
        };

        if (isFavoriteList) swipeRefresh.setRefreshing(true);

        Resources resources = getResources();
        // Card width is the screen width less a card margin on each side, split over spanCount;
        // height is that width divided by 3.2143. Example: 1080 px screen, 16 px margin and one
        // column give 1048 px wide, and 1048 / 3.2143 ≈ 326.04 rounds to 326 px high.
        float margin = resources.getDimension(R.dimen.card_margin);
        float totalMargin = 2 * margin;
        float screenWidth = resources.getDisplayMetrics().widthPixels;
        float availableWidth = screenWidth - totalMargin;
        float itemWidth = availableWidth / spanCount;
        float scale = 3.2143f;
        cardImageHeight = Math.round(itemWidth / scale);
        cardWidth = Math.round(itemWidth);
        emptyView = view.findViewById(R.id.empty_channel_list);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                categoryFilterReceiver, new IntentFilter("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(categoryFilterReceiver);
    }

    /**
     * Copies the manager's current list, sorts it by CachedChannel's natural order and returns a
     * new list. The caller may clear or refill the result without changing the manager's data.
     */
    public final List<CachedChannel> getSortedChannelList()
    {
        ChannelList list = channelController.getCurrentList();
        List<CachedChannel> channels = new ArrayList<>(list.channels);
        Collections.sort(channels);
        return new ArrayList<>(channels);
    }

    /**
     * Rebuilds the shown list from the manager and updates the empty view, the retry timer and the
     * category header or strip. An active search with an empty query returns early, so a
     * just-cleared search list stays empty. Any exception is printed and dropped, leaving the old
     * list shown.
     */
    public final void refreshChannelList() {
        if (searchActive && searchQuery.isEmpty())
            return;
        try {
            //Update the content
           List<CachedChannel> channels = channelList = getSortedChannelList();

            for (CachedChannel data: channels)
            {
                if (data.featuredId == null || data.featuredId.isEmpty())
                    break;
            }

            // Headers must be marked after sorting, because equal ranks only sit together in the
            // sorted list.
            markSectionHeaders();
            notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
            swipeRefresh.setRefreshing(false);
            // Cancels any queued retry first, so at most one retry is pending after this call.
            retryHandler.removeCallbacks(retryRunnable);
            if (AppController.DEBUG)
                Log.d("CHANNELLISTLOG", "loadChannelList - retryCount: " + retryCount
                        + ", channelList.size(): " + channels.size()
                        + ", channelListController.isChannelBackupEmpty(): " + ChannelBackupCache.channelBackups.isEmpty());

            // Without channels and without a channel backup, show the empty view and retry every 10 seconds
            if (channels.size() == 0 && retryCount < 6 && ChannelBackupCache.channelBackups.isEmpty())
            {
                swipeRefresh.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                retryHandler.postDelayed(retryRunnable, 10000L);
            }
            else
            {
                swipeRefresh.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            if (!searchActive)
            {
                if (categoryFiltered)
                {
                    categoryHeader.setVisibility(View.VISIBLE);
                    hideCategorySelector();
                    categoryNameText.setText(controller.getCurrentCategory().getLocalizedName(getContext()));
                }
                else
                {
                    categoryHeader.setVisibility(View.GONE);
                    // The strip's enabled flag marks whether it may be shown at all; onResume
                    // disables it in optimized or TV tuner mode.
                    if (categorySelector.isEnabled())
                        showCategorySelector();
                }
            }

            bottomProgress.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionChanged(boolean isLoading, boolean refreshLoaded, boolean scrollToPosition) {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(isLoading);

        if (refreshLoaded)
        {
            // The list is fetched before rebuilding, so its pendingCount is the position saved by
            // the scroll listener or onPause.
            ChannelList list = channelController.getCurrentList();

            try
            {
                //Update the content
                List<CachedChannel> channels = channelList = getSortedChannelList();

                for (CachedChannel data: channels)
                {
                    if (data.featuredId == null || data.featuredId.isEmpty())
                        break;
                }

                markSectionHeaders();
                notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);

                if (scrollToPosition)
                {
                    Logger2.log("CHANNELLISTLOG", "applyRefreshing: scrollToPosition->" + list.pendingCount);
                    channelRecycler.scrollToPosition(list.pendingCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scrolls the category strip so position is shown, aiming past it by half a screen of items.
     * If the strip has no layout yet, or is mid-layout, it tries again every 100 ms. Example with
     * firstVisible 14, lastVisible 18 and 30 items: visibleItemCount is 4, and position 12 targets
     * 12 - 2 = 10.
     */
    public final void scrollCategoryIntoView(final int position) {
        if (categoryLayoutManager == null) {
            return;
        }

        int firstVisible = categoryLayoutManager.findFirstVisibleItemPosition();
        int lastVisible = categoryLayoutManager.findLastCompletelyVisibleItemPosition();

        // NO_POSITION means the strip has not laid out any items yet; the retry happens only when
        // mainHandler exists.
        if (mainHandler != null && (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION)) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollCategoryIntoView(position);
                }
            }, 100);

            return;
        }

        int visibleItemCount = lastVisible - firstVisible;
        int itemCount = categoryLayoutManager.getItemCount();
        int outputPosition = 0;

        // Positions equal to firstVisible or lastVisible count as outside and cause a scroll.
        if (!(position > firstVisible && position < lastVisible))
        {
            // Example with firstVisible 2, lastVisible 6 and 20 items: position 1 is below 4, so
            // it goes to 0. Position 19 is above 20 - 2 = 18, so it goes to 20. Position 10 is
            // past the visible range, so it goes to 10 + 2 = 12.
            if (position < visibleItemCount) {
                outputPosition = 0;
            } else if (position > itemCount - visibleItemCount / 2) {
                outputPosition = itemCount;
            } else if (position <= firstVisible) {
                outputPosition = position - visibleItemCount / 2;
            } else {
                outputPosition = position + visibleItemCount / 2;
            }

            if (categoryRecycler != null) {
                // A scroll requested while the strip is computing a layout is posted again after
                // 100 ms.
                if (categoryRecycler.isComputingLayout()) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollCategoryIntoView(position);
                        }
                    }, 100);

                } else {
                    try {
                        categoryRecycler.smoothScrollToPosition(outputPosition);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Sets pinned on the first channel of each run of equal rank, and clears it on the rest; the
     * adapter draws a section header for pinned rows. Example: ranks 0,0,1,1,2 give
     * true,false,true,false,true. Because prevRank starts at -1, the first channel is pinned
     * unless its own rank is -1.
     */
    public final void markSectionHeaders() {
        if (channelList.size() > 0) {
            int prevRank = -1;
            for (int i = 0; i < channelList.size(); i++) {
                CachedChannel channel = channelList.get(i);
                int currentRank = channel.rank;

                if (currentRank != prevRank) {
                    channel.pinned = true;
                    prevRank = currentRank;
                } else {
                    channel.pinned = false;
                }
            }
        }
    }

    /**
     * Search broadcasts SEARCH_BAR_ACTIONS locally with action 1. Refresh works like a pull, but
     * it keeps lastLoadedPosition. Returning false lets the normal menu handling continue.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menu_search:
            {
                Intent intent = new Intent("SEARCH_BAR_ACTIONS");
                intent.putExtra("EXTRA_ACTION", 1);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                break;
            }
            case R.id.menu_refresh:
            {
                controller.channelListManager.clearList(controller.category);
                if (!controller.requestChannelList(searchQuery, controller.category))
                    swipeRefresh.setRefreshing(false);
                break;
            }
        }

        return false;

    }

    /**
     * Stops controller callbacks and scroll tracking while paused, and saves the first visible
     * position in the current ChannelList for a later scroll restore.
     */
    @Override
    public void onPause() {
        super.onPause();
        controller.unregisterListener(listener);
        channelRecycler.clearOnScrollListeners();
        ChannelList list = channelController.getCurrentList();
        list.pendingCount = gridLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Re-attaches the scroll listener that onPause removed, so it is never added twice. Then it
     * renders the cached list, fills the category strip or starts the category poll, and requests
     * fresh channels. Finally it applies optimized or TV tuner mode to the strip and the refresh
     * menu item.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppController.DEBUG)
            Log.d("ChannelListFragment", "onResume");
        // Add the scroll listener
        channelRecycler.addOnScrollListener(scrollListener);

        lastLoadedPosition = 0;

        refreshChannelList();

        // The category threshold matches the poll: more than two means ready. The strip is filled
        // only when it is empty, so resuming does not add duplicates.
        if (controller.getCategories().size() > 2)
        {
            if (categories.isEmpty())
            {
                categories.addAll(controller.getCategories());
                notifyAdapterWhenIdle(mainHandler, categoryRecycler, categoryAdapter);
            }

            scrollCategoryIntoView(controller.getScrollPosition());
        }
        else
        {
            dataPollHandler.removeCallbacks(dataPollRunnable);
            dataPollHandler.postDelayed(dataPollRunnable, 300);
        }

        if (categories.size() <= 3)
        {
            categorySelectorSuppressed = true;
            hideCategorySelector();
        }
        else if (categorySelectorSuppressed)
        {
            categorySelectorSuppressed = false;
            showCategorySelector();
        }

        // The request is skipped only in the search category with an empty query, so an idle
        // search screen is not loaded.
        if (!controller.category.equalsIgnoreCase("search")
                || !searchQuery.isEmpty())
        {
            if (controller.requestChannelList(searchQuery, controller.category))
                swipeRefresh.setRefreshing(true);
        }

        // Optimized or TV tuner mode disables the strip as well as hiding it. Other callers check
        // isEnabled and then keep it hidden.
        if(controller.settings.isOptimizedOrTvTuner())
        {
            categorySelector.setEnabled(false);
            hideCategorySelector();

            try
            {
                optionsMenu.findItem(R.id.menu_refresh).setVisible(true);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // The strip stays hidden while searching or while the filtered-category header is
            // visible.
            if (searchActive || categoryHeader.getVisibility() == View.VISIBLE)
                hideCategorySelector();
            else
                showCategorySelector();

            categorySelector.setEnabled(true);

            try
            {
                optionsMenu.findItem(R.id.menu_refresh).setVisible(false);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Empties the query and the shown list and cancels a queued search; the pre-search snapshot is
     * kept for onSearchClosed.
     */
    @Override
    public void onSearchCleared() {
        searchQuery = "";
        channelList.clear();
        notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
        searchHandler.removeCallbacks(searchRunnable);
    }

    /**
     * Leaves search mode: restores the controller's saved category, the header or strip for the
     * filter state, and the list snapshot. The list is then refreshed and the recycler is hidden,
     * shown again by a separate Handler 50 ms later.
     */
    @Override
    public void onSearchClosed() {
        searchActive = false;

        searchQuery = "";
        controller.filterText = "";
        controller.category = controller.savedCategory;

        if (categoryFiltered) {
            hideCategorySelector();
            categoryHeader.setVisibility(View.VISIBLE);
        } else {
            if (categorySelector.isEnabled())
                showCategorySelector();

            categoryHeader.setVisibility(View.GONE);
            scrollCategoryIntoView(controller.getScrollPosition());
        }

        // The snapshot is copied back into the same channelList object the adapter reads, then
        // emptied for the next search.
        channelList.clear();
        channelList.addAll(channelsBeforeSearch);

        for (CachedChannel channel: channelList)
        {
            if (channel.featuredId == null || channel.featuredId.isEmpty())
                break;
        }

        channelsBeforeSearch.clear();
        notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
        channelRecycler.setVisibility(View.GONE);
        // show the list again after a delay of 50ms

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                channelRecycler.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    /**
     * The snapshot must be taken before clearing channelList, or the restore on close would be
     * empty. Switching the controller to "search" is what onResume checks before skipping
     * empty-query requests.
     */
    @Override
    public void onSearchStarted() {

        searchActive = true;
        channelsBeforeSearch.clear();
        channelsBeforeSearch.addAll(channelList);
        channelList.clear();
        notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
        hideCategorySelector();
        categoryHeader.setVisibility(View.GONE);
        controller.setCategory("search");
    }

    @Override
    public void filter(CharSequence query,boolean instant) {
        searchQuery = query.toString();
        searchHandler.removeCallbacks(searchRunnable);
        if (instant)
            searchHandler.post(searchRunnable);
    }

    @Override
    public void onTabPaused() {

        scrollCategoryIntoView(controller.getScrollPosition());
    }

    @Override
    public void onTabResumed() {

        Logger2.log("HANNELLISTLOG", "scrollTop");
        if (channelList != null && !channelList.isEmpty())
        {
            if (channelRecycler != null)
                channelRecycler.scrollToPosition(DEFAULT_POSITION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 100 && resultCode == Activity.RESULT_OK) {

            resetChannelList();

            if(!controller.category.isEmpty()) {
                categoryHeader.setVisibility(View.VISIBLE);
                hideCategorySelector();

                categoryFiltered = true;
                categoryNameText.setText(controller.getCurrentCategory().getLocalizedName(getContext()));
            } else {
                categoryHeader.setVisibility(View.GONE);
                if (categorySelector.isEnabled())
                    showCategorySelector();

                categoryFiltered = false;
            }
        }
    }

    @Override
    public void onNetworkAvailable(boolean networkAvailable) {

        Activity activity = getActivity();
        if (activity == null)
            return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            reloadChannelsAndScroll(networkAvailable);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadChannelsAndScroll(networkAvailable);
                }
            });
        }
    }

    /**
     * Chat events are not shown by this list; the empty overrides take no action.
     */
    @Override
    public void onCtcpAck(ChatNotification ctcpAck) {

    }

    @Override
    public void onMessageReceived(ChatNotification message) {

    }

    @Override
    public void onUserRelationsReceived(ChatNotification userRelations) {


    }

    @Override
    public void onMessageStatusChanged(long messageId, int status, boolean isChannelMessage) {

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if(AppController.DEBUG)
            Log.d("ChannelListFragment", "onAttach");

        try
        {
            ((BaseActivity)context).onServiceEvent(this);
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void hide() {

        lastLoadedPosition = 0;
    }

    /**
     * Clears only the shown list, not the manager's, and returns to the unfiltered layout: no
     * header, strip shown if enabled and not suppressed.
     */
    public void resetChannelList() {
        channelList.clear();
        bottomProgress.setVisibility(View.GONE);
        categoryHeader.setVisibility(View.GONE);

        if (categorySelector.isEnabled())
            showCategorySelector();

        categoryFiltered = false;
        notifyAdapterWhenIdle(mainHandler, channelRecycler, channelAdapter);
    }

    /**
     * Saves the current category for the header's close button, then opens the category filter
     * with request code 100, which onActivityResult handles.
     */
    public BroadcastReceiver categoryFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            selectedCategory = controller.category;
            Intent filterIntent = new Intent(getContext(), MyChannelCategoryFilterActivity.class);
            startActivityForResult(filterIntent, 100, null);
        }
    };

    /**
     * Clears searchPending so paging can resume, rebuilds the list, and scrolls to the top when
     * asked and the list is not empty.
     */
    public final void reloadChannelsAndScroll(boolean scrollTop) {
        Logger2.log("HANNELLISTLOG", "channelListLoaded: scrollTop: " + scrollTop);

        searchPending = false;
        refreshChannelList();
        if (scrollTop && !channelList.isEmpty() && channelRecycler != null) {
            channelRecycler.scrollToPosition(DEFAULT_POSITION);
        }
    }

    public final void showCategorySelector() {

        // Honors suppression for too few categories; hideCategorySelector has no such check.
        if (!categorySelectorSuppressed)
            categorySelector.setVisibility(View.VISIBLE);
    }

    public final void hideCategorySelector() {

        categorySelector.setVisibility(View.GONE);
    }

    //inner class adapter for channel list
    public class ChannelAdapter extends RecyclerView.Adapter
    {
        @Override
        public int getItemCount() {
            // A null list shows nothing.
            return channelList != null ? channelList.size() : 0;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < channelList.size())  {
                CachedChannel data = channelList.get(position);
                boolean isFeatured = data.rank == 1
                        && (controller.settings.isOptimizedOrTvTuner() == false)
                        && data.featuredId != null && !data.featuredId.isEmpty();
                if (isFeatured
                        && !controller.category.equalsIgnoreCase(controller.allCategory)
                        && !controller.category.equalsIgnoreCase("all_cats"))
                    return VIEW_TYPE_FEATURED;
            }
            return VIEW_TYPE_SIMPLE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {

            View view;

            if (viewType != VIEW_TYPE_FEATURED)
            {
                view = LayoutInflater.from(getContext()).inflate(R.layout.channel_list_simple_row, parentView, false);
            }
            else
            {
                view = LayoutInflater.from(getContext()).inflate(R.layout.channel_list_card_row, parentView, false);
            }

            return new ChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            int sectionResourceId = -1;
            boolean positionValid = position >= 0 && position < channelList.size();
            ChannelViewHolder viewHolder = (ChannelViewHolder)holder;

            if (holder.getItemViewType() != VIEW_TYPE_FEATURED)

            {
                if (positionValid) {
                    CachedChannel channel = channelList.get(position);
                    String channelTitle = controller.getChannelTitle(channel.channelName);

                    // With a non-empty highlight query, matches in subtitle and title are colored
                    // in the accent color. The title uses displayName when it is non-empty, and
                    // otherwise the controller's title for channelName; displayName must not be
                    // null.
                    if (controller.getHighlightQuery() != null && !controller.getHighlightQuery().isEmpty()) {
                        viewHolder.subtitleText.setText(
                                MessageActions.highlight(
                                        controller.getChannelSubtitle(channelTitle),
                                        controller.getHighlightQuery(),
                                        AppController.getColor(getActivity(), R.color.accentColor)));

                        if (channel.displayName.isEmpty())
                        {
                            viewHolder.titleText.setText(
                                    MessageActions.highlight(
                                            channelTitle,
                                            controller.getHighlightQuery(),
                                            AppController.getColor(getActivity(), R.color.accentColor)));
                        }
                        else
                        {
                            viewHolder.titleText.setText(
                                    MessageActions.highlight(
                                            channel.displayName,
                                            controller.getHighlightQuery(),
                                            AppController.getColor(getActivity(), R.color.accentColor)));
                        }
                    }
                    else {
                        viewHolder.subtitleText.setText(controller.getChannelSubtitle(channelTitle));
                        if (channel.displayName.isEmpty())
                            viewHolder.titleText.setText(channelTitle);
                        else
                            viewHolder.titleText.setText(channel.displayName);
                    }

                    // Optimized or TV tuner mode shows the audience count with the count icon.
                    // Otherwise followers are shown with their icon only from 10 up: 9 followers
                    // hides both, 10 shows formatCount's text.
                    if (controller.settings.isOptimizedOrTvTuner()) {
                        viewHolder.countIcon.setVisibility(View.VISIBLE);
                        viewHolder.followersIcon.setVisibility(View.GONE);
                        viewHolder.countText.setText(String.valueOf(channel.audience));
                    } else {
                        viewHolder.countIcon.setVisibility(View.GONE);
                        int count = channel.followers;
                        if (count >= 10) {
                            viewHolder.countText.setText(AppController.formatCount(count, true));
                            viewHolder.countText.setVisibility(View.VISIBLE);
                            viewHolder.followersIcon.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.countText.setVisibility(View.GONE);
                            viewHolder.followersIcon.setVisibility(View.GONE);
                        }
                    }

                    viewHolder.footerLayout.setVisibility(View.GONE);

                    // Section headers appear only in the all-categories views, only on rows pinned
                    // by markSectionHeaders, and only with one column.
                    if (controller.category.equalsIgnoreCase(controller.allCategory)
                            || controller.category.equalsIgnoreCase("all_cats")) {

                        Boolean needsHeader = channel.pinned;

                        if (needsHeader && spanCount == 1)
                        {

                            int rank = channel.rank;

                            // Maps rank to a section title. Any rank outside 0 to 4 leaves
                            // sectionResourceId at -1 and an empty title.
                            if (rank == 1)
                                sectionResourceId = R.string.recommended;
                            else if (rank == 0)
                                sectionResourceId = R.string.recent;
                            else if (rank == 2)
                                sectionResourceId = R.string.favorites;
                            else if (rank == 3)
                                sectionResourceId = R.string.my_channel;
                            else if (rank == 4)
                                sectionResourceId = R.string.others;

                            // A gap is drawn above a header unless it is the first row or the row
                            // above has rank 1. Example: for ranks 1,1,0 the header at position 2
                            // gets no gap; for ranks 0,0,2 it does.
                            if (position != 0 && channelList.get(position-1).rank != 1)
                            {
                                viewHolder.marginLayout.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                viewHolder.marginLayout.setVisibility(View.GONE);
                            }

                            viewHolder.sectionTitle.setText(sectionResourceId != -1 ? getString(sectionResourceId) : "");
                            viewHolder.headerLayout.setVisibility(View.VISIBLE);
                            viewHolder.headerLayout.setClickable(true);
                        }
                        else
                            viewHolder.headerLayout.setVisibility(View.GONE);
                    }
                    else
                        viewHolder.headerLayout.setVisibility(View.GONE);
                    String avatarUrl;

                    // Avatar choice: optimized or TV tuner mode always uses the channel avatar for
                    // the lower-cased channelName. Otherwise it uses avatarThumbUrl if non-empty,
                    // then the user avatar of baseChannel, then the channel avatar. avatarThumbUrl
                    // must not be null.
                    if (controller.settings.isOptimizedOrTvTuner()) {
                        avatarUrl = AppController.instance.settings.getChannelAvatarThumbUrl(channel.channelName.toLowerCase());
                    } else {
                        if (!channel.avatarThumbUrl.isEmpty()) {
                            avatarUrl = channel.avatarThumbUrl;
                        } else if (channel.baseChannel != null) {
                            avatarUrl = AppController.instance.settings.getUserAvatarThumbUrl(channel.baseChannel.toLowerCase());
                        } else {
                            avatarUrl = AppController.instance.settings.getChannelAvatarThumbUrl(channel.channelName.toLowerCase());
                        }
                    }
                    viewHolder.iconImage.setImageURI(Uri.parse(avatarUrl));

                    if (channel.hasNews()) {
                        viewHolder.newsBadge.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the badge's space, so rows line up with
                        // and without news.
                        viewHolder.newsBadge.setVisibility(View.INVISIBLE);
                    }

                    if (controller.settings.isOptimizedOrTvTuner()) {
                        viewHolder.categoryRow.setVisibility(View.GONE);
                    } else {
                        viewHolder.categoryRow.setVisibility(View.VISIBLE);
                        // Starts with the "other" label and replaces it only when categoryId
                        // resolves to a known category.
                        viewHolder.categoryText.setText(getString(R.string.other_category));

                        String categoryId = channel.categoryId;

                        if (categoryId != null) {
                            AttachmentCategory category = controller.getAttachmentCategory(categoryId);
                            if (category != null) {
                                viewHolder.categoryText.setText(category.getLocalizedName(getContext()));
                            }
                        }
                    }

                    viewHolder.headerLayout.setBackgroundColor(AppController.getColor(getContext(), R.color.white));
                }
            }

            else
            {

                // Featured cards fill the same fields as simple rows, then add the sized card
                // image and top separator below.
                if (positionValid) {
                    CachedChannel channel = channelList.get(position);
                    String channelTitle = controller.getChannelTitle(channel.channelName);

                    if (controller.getHighlightQuery() != null && !controller.getHighlightQuery().isEmpty()) {
                        viewHolder.subtitleText.setText(
                                MessageActions.highlight(
                                        controller.getChannelSubtitle(channelTitle),
                                        controller.getHighlightQuery(),
                                        AppController.getColor(getActivity(), R.color.accentColor)));

                        if (channel.displayName.isEmpty())
                        {
                            viewHolder.titleText.setText(
                                    MessageActions.highlight(
                                            channelTitle,
                                            controller.getHighlightQuery(),
                                            AppController.getColor(getActivity(), R.color.accentColor)));
                        }
                        else
                        {
                            viewHolder.titleText.setText(
                                    MessageActions.highlight(
                                            channel.displayName,
                                            controller.getHighlightQuery(),
                                            AppController.getColor(getActivity(), R.color.accentColor)));
                        }
                    }
                    else {
                        viewHolder.subtitleText.setText(controller.getChannelSubtitle(channelTitle));
                        if (channel.displayName.isEmpty())
                            viewHolder.titleText.setText(channelTitle);
                        else
                            viewHolder.titleText.setText(channel.displayName);
                    }

                    if (controller.settings.isOptimizedOrTvTuner()) {
                        viewHolder.countIcon.setVisibility(View.VISIBLE);
                        viewHolder.followersIcon.setVisibility(View.GONE);
                        viewHolder.countText.setText(String.valueOf(channel.audience));
                    } else {
                        viewHolder.countIcon.setVisibility(View.GONE);
                        int count = channel.followers;
                        if (count >= 10) {
                            viewHolder.countText.setText(AppController.formatCount(count, true));
                            viewHolder.countText.setVisibility(View.VISIBLE);
                            viewHolder.followersIcon.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.countText.setVisibility(View.GONE);
                            viewHolder.followersIcon.setVisibility(View.GONE);
                        }
                    }

                    viewHolder.footerLayout.setVisibility(View.GONE);

                    if (controller.category.equalsIgnoreCase(controller.allCategory)
                            || controller.category.equalsIgnoreCase("all_cats")) {

                        Boolean needsHeader = channel.pinned;

                        if (needsHeader && spanCount == 1)
                        {
                            int rank = channel.rank;

                            if (rank == 1)
                                sectionResourceId = R.string.recommended;
                            else if (rank == 0)
                                sectionResourceId = R.string.recent;
                            else if (rank == 2)
                                sectionResourceId = R.string.favorites;
                            else if (rank == 3)
                                sectionResourceId = R.string.my_channel;
                            else if (rank == 4)
                                sectionResourceId = R.string.others;

                            if (position != 0 && channelList.get(position-1).rank != 1)
                            {
                                viewHolder.marginLayout.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                viewHolder.marginLayout.setVisibility(View.GONE);
                            }

                            viewHolder.sectionTitle.setText(sectionResourceId != -1 ? getString(sectionResourceId) : "");
                            viewHolder.headerLayout.setVisibility(View.VISIBLE);
                            viewHolder.headerLayout.setClickable(true);
                        }
                        else
                            viewHolder.headerLayout.setVisibility(View.GONE);
                    }
                    else
                        viewHolder.headerLayout.setVisibility(View.GONE);
                    String avatarUrl;

                    if (controller.settings.isOptimizedOrTvTuner()) {
                        avatarUrl = AppController.instance.settings.getChannelAvatarThumbUrl(channel.channelName.toLowerCase());
                    } else {
                        if (!channel.avatarThumbUrl.isEmpty()) {
                            avatarUrl = channel.avatarThumbUrl;
                        } else if (channel.baseChannel != null) {
                            avatarUrl = AppController.instance.settings.getUserAvatarThumbUrl(channel.baseChannel.toLowerCase());
                        } else {
                            avatarUrl = AppController.instance.settings.getChannelAvatarThumbUrl(channel.channelName.toLowerCase());
                        }
                    }
                    viewHolder.iconImage.setImageURI(Uri.parse(avatarUrl));

                    if (channel.hasNews()) {
                        viewHolder.newsBadge.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.newsBadge.setVisibility(View.INVISIBLE);
                    }

                    if (controller.settings.isOptimizedOrTvTuner()) {
                        viewHolder.categoryRow.setVisibility(View.GONE);
                    } else {
                        viewHolder.categoryRow.setVisibility(View.VISIBLE);
                        viewHolder.categoryText.setText(getString(R.string.other_category));

                        String categoryId = channel.categoryId;

                        if (categoryId != null) {
                            AttachmentCategory category = controller.getAttachmentCategory(categoryId);
                            if (category != null) {
                                viewHolder.categoryText.setText(category.getLocalizedName(getContext()));
                            }
                        }
                    }

                    // Uses the size worked out in onCreateView, so every card image matches the
                    // column width and 3.2143 ratio.
                    viewHolder.featuredImage.setVisibility(View.VISIBLE);
                    viewHolder.featuredImage.setImageURI(Uri.parse(channel.featuredId));
                    ViewGroup.LayoutParams params = viewHolder.featuredImage.getLayoutParams();
                    params.height = cardImageHeight;
                    params.width = cardWidth;
                    viewHolder.featuredImage.setLayoutParams(params);

                    // Only items in the first grid row show the top separator; with spanCount 1
                    // that is position 0 alone.
                    if (position >= spanCount) {
                        viewHolder.featuredTopSeparator.setVisibility(View.GONE);
                    } else {
                        viewHolder.featuredTopSeparator.setVisibility(View.VISIBLE);
                    }

                }
            }

            // The listener uses the position from this bind. For rank 4 channels it sets every
            // stored invite for that channel to status 3 and cancels the notification whose id is
            // the invite id's hashCode. It then broadcasts REQUEST_ENTER_CHANNEL with the channel
            // name. Any exception, such as a position past the list end, is logged and the click
            // is dropped.
            viewHolder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        CachedChannel channel = channelList.get(position);

                        // Handle CallRequests to dismiss notification and update status
                        if (channel.rank == 4)
                        {
                            List<CallRequest> callRequests = ChatDatabase.instance.getInvitesByChannel(channel.channelName);
                            for (CallRequest request : callRequests)
                            {
                                ChatDatabase.instance.setInviteStatus(request.id, 3);
                                NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(request.id.hashCode());
                            }
                        }

                        Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
                        intent.putExtra("EXTRA_CHANNEL", channel.channelName);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                    catch (Exception e)
                    {
                        Logger2.logException(e);
                    }
                }
            });

            // Paging starts when the last row is bound, that row has not already triggered, and no
            // search is pending. Example: for 25 channels, binding position 24 once sets
            // lastLoadedPosition to 24, so scrolling back and forth over it does not load again.
            if (position == channelList.size()-1
                    && (lastLoadedPosition != position)
                    && !searchPending
            )
            {
                lastLoadedPosition = position;
                // Bottom padding is 16 dp, and 60 dp when paging runs; at density 2 that is 32 px
                // or 120 px. Optimized or TV tuner mode never calls loadMore.
                channelRecycler.setPadding(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 16));
                if (!controller.settings.isOptimizedOrTvTuner())
                {
                    // The bottom spinner appears only if the controller actually started a load;
                    // refreshChannelList hides it again.
                    if (controller.loadMore(searchQuery, controller.category))
                        bottomProgress.setVisibility(View.VISIBLE);
                    channelRecycler.setPadding(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 60));
                }
            }
        }
    }

    /**
     * Looks up each row view once, for both layouts. The "all favorites" button opens
     * FavoriteChannelsActivity from its own view's context, without going through the fragment.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder
    {
        public final ViewGroup headerLayout;
        public final ViewGroup footerLayout;
        public final SimpleDraweeView iconImage;
        public final TextView countText;
        public final TextView titleText;
        public final TextView subtitleText;
        public final View clickView;
        public final ViewGroup marginLayout;
        public final TextView sectionTitle;
        public final ImageView newsBadge;
        public final TextView categoryText;
        public final ViewGroup categoryRow;
        public final ImageView countIcon;
        public final ImageView followersIcon;
        public final SimpleDraweeView featuredImage;
        public final View featuredTopSeparator;


        public ChannelViewHolder(View itemView)
        {
            super(itemView);
            this.clickView = itemView.findViewById(R.id.click_view);
            this.titleText = itemView.findViewById(R.id.listText);
            this.subtitleText = itemView.findViewById(R.id.listSubText);
            this.countText = itemView.findViewById(R.id.listCount);
            this.iconImage = itemView.findViewById(R.id.listIcon);
            this.featuredImage = itemView.findViewById(R.id.featured_image);
            this.headerLayout = itemView.findViewById(R.id.header);
            this.footerLayout = itemView.findViewById(R.id.footer);
            Button showAllButton = itemView.findViewById(R.id.btn_all_favorites);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(v.getContext(), FavoriteChannelsActivity.class));
                }
            });
            this.marginLayout = itemView.findViewById(R.id.margin);
            this.sectionTitle = itemView.findViewById(R.id.title);
            this.newsBadge = itemView.findViewById(R.id.news_circle);
            this.categoryText = itemView.findViewById(R.id.listCat);
            this.categoryRow = itemView.findViewById(R.id.category_row);
            this.countIcon = itemView.findViewById(R.id.count_icon);
            this.followersIcon = itemView.findViewById(R.id.count_followers);
            this.featuredTopSeparator = itemView.findViewById(R.id.list_featured_top_separator);
        }
    }

    /**
     * Posts notifyDataSetChanged to handler. If the recycler is still computing a layout when the
     * post runs, it posts again instead, because RecyclerView throws IllegalStateException when
     * notified during layout. A null handler, such as mainHandler in a fragment created without an
     * activity, skips the refresh.
     */
    public void notifyAdapterWhenIdle(final Handler handler, final RecyclerView recycler, final RecyclerView.Adapter adapter) {

        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (!recycler.isComputingLayout())
                    adapter.notifyDataSetChanged();
                else
                    notifyAdapterWhenIdle(handler, recycler, adapter);
            }
        });
    }
}
