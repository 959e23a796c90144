/*
 * Lists classes as rooms in pages of 50 and opens the one tapped. On resume it posts
 * CacheLoadRunnable to show cached rooms first, then asks for fresh data only when the room cache
 * allows it. loadClasses sends a page request through ClassesPageCallback, whose runnables update
 * classes, the paging flags and the spinners on the main thread. Scrolling to the bottom of a full
 * list loads the next page. The list type decides how a tap opens a room: a chat activity, a
 * classes activity, or a chat fragment embedded in this view and closed by its toolbar button.
 */
package app.chat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.AppController;
import app.call.audio.NotificationController;
import app.call.audio.RoomDataCache;
import app.model.Selectable;
import app.model.Topic;
import app.ui.listeners.ActivityCallbacks;
import app.util.ChatNotification;
import app.util.Logger2;

import tv.ip.mano.R;
import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.ClassesActivity2;
import tv.ip.my.activities.MyMainActivity;

public class ClassesListFragment extends ControllerFragment implements MyMainActivity.TabContent, Selectable, RoomChatFragment.RoomCloseListener {

    static final String TAG = "ClassesListFragment";
    /**
     * Page size; the request offset is page * LIMIT, and pagination only starts once the list
     * holds at least this many rows.
     */
    static final int LIMIT = 50;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * A value of 2 opens ChatRoomActivity, 1 opens ClassesActivity2 and 3 embeds the chat in this
     * view; any other value makes taps do nothing.
     */
    public int listType;

    /**
     * Replaced by the cache's room list after every load, and is the list the adapter shows.
     */
    public List<Topic> classes;
    public RoomAdapter adapter;
    public ListView listView;
    public ProgressBar bottomProgress;
    public View emptyListView;
    /**
     * Index of the last requested page; requestDataIfStale resets it to 0.
     */
    public int page = 0;
    /**
     * Holds the item count at which the last next-page request fired, not a page index, so one
     * scroll position triggers one request.
     */
    public int lastRequestedPage = 0;
    /**
     * Set once a response holds fewer rooms than the pages so far should fill; it blocks
     * loadClasses until a refresh resets it.
     */
    public boolean lastPage = false;
    /**
     * While true, scrolling does not request more pages; LoadSuccessRunnable clears it.
     */
    public boolean loading = false;

    public View chatRoomRoot;
    public View chatRoomToolbar;
    public ImageButton closeChatRoomButton;
    public TextView chatRoomLabel;
    public RoomChatFragment chatRoomFragment;
    /**
     * When true with type 3, a result with exactly one class opens that class at once.
     */
    public boolean autoOpenFirst = false;

    // Not exist in Classes view
    @Override
    public void filter(CharSequence query, final boolean isSearch) {
    }

    // Not exist in Classes view
    @Override
    public void onSearchCleared() {
    }

    // Not exist in Classes view
    @Override
    public void onSearchClosed() {
    }

    // Not exist in Classes view
    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onUserRelationsReceived(ChatNotification userRelations) {}

    @Override
    public void onTabPaused() {
    }

    @Override
    public void onTabResumed() {
    }

    @Override
    public void onConnectionChanged(boolean mainOnline, boolean talkOnline, boolean wsOnline) {
    }

    @Override
    public void onCtcpAck(ChatNotification message) {
    }

    @Override
    public void onNetworkAvailable(boolean networkAvailable) {
    }

    @Override
    public void hide() {
    }

    @Override
    public void onMessageReceived(ChatNotification mes) {
    }

    @Override
    public void onMessageStatusChanged(long ts, int status, boolean fromMe) {
    }

    public ClassesListFragment() {
        // Required empty public constructor
    }

    /**
     * Registers as the main activity's classes tab when hosted there and binds to the host's user
     * callbacks; each step's failure is ignored so other hosts still work.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MyMainActivity parent;
        try {
            parent = (MyMainActivity) context;
            parent.classesTab = this;
        } catch (ClassCastException ignored) {
        }
        try {
            ((ActivityCallbacks) context).bindUser(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * The type argument becomes listType in onCreate.
     */
    public static ClassesListFragment newInstance(int type) {
        ClassesListFragment fragment = new ClassesListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppController.DEBUG) Log.d(TAG, "onCreate");
        // Defaults to 2, and a saved type wins over the arguments; e.g. arguments holding 3 with
        // no saved state give 3.
        listType = 2;
        if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
            listType = savedInstanceState.getInt("type", 2);
        } else if (getArguments() != null) {
            listType = getArguments().getInt("type", 2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (AppController.DEBUG) Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_classes_list, container, false);

        listView = view.findViewById(R.id.list_view);
        emptyListView = view.findViewById(R.id.empty_list_view);
        emptyListView.setVisibility(View.VISIBLE);
        chatRoomRoot = view.findViewById(R.id.fragment_chat_room_root);
        chatRoomToolbar = view.findViewById(R.id.fragment_chat_room_toolbar);
        chatRoomLabel = view.findViewById(R.id.fragment_chat_room_toolbar_label);
        SimpleDraweeView chatRoomAvatar = view.findViewById(R.id.fragment_chat_room_toolbar_icon);
        closeChatRoomButton = view.findViewById(R.id.btn_close_chat_room_fragment);
        bottomProgress = view.findViewById(R.id.progress_bottom);
        // The embedded chat area stays hidden until openChatRoom.
        chatRoomRoot.setVisibility(View.GONE);
        closeChatRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChatRoom();
            }
        });
        // Starts empty; the cache and network loads replace this list.
        classes = new ArrayList<>();
        adapter = new RoomAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                    long arg3) {
                final Topic room = classes.get(position);
                if (listType == 2) {
                    Intent chatIntent = new Intent(getContext(), ChatRoomActivity.class);
                    chatIntent.putExtra("EXTRA_CHANNEL", room.name);
                    startActivity(chatIntent);
                } else if (listType == 1) {
                    Intent chatIntent = new Intent(getContext(), ClassesActivity2.class);
                    chatIntent.putExtra("EXTRA_CHANNEL", room.name);
                    startActivity(chatIntent);
                } else if (listType == 3) {
                    openChatRoom(room);
                }
            }
        });
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        //Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh reloads from page 0 only when the cache allows it; otherwise the
                // spinner is just stopped.
                requestDataIfStale();
            }
        });
        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(R.color.accentColor);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Loads the next page when the last row is visible in a list of at least LIMIT
                // rows. Example: with 50 rows and rows 40 to 49 visible, lastItem is 50, so page
                // becomes 1 and offset 50 is requested; later scroll events at 50 are skipped
                // through lastRequestedPage.
                if (!loading && !lastPage) {
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount && totalItemCount >= LIMIT) {
                        if (lastRequestedPage != lastItem) {
                            lastRequestedPage = lastItem;
                            page++;
                            loadClasses(page);
                            bottomProgress.setVisibility(View.VISIBLE);
                            // 60dp of bottom padding, converted to pixels, leaves room for the
                            // bottom progress bar under the last row.
                            int padding = (int) (60 * getResources().getDisplayMetrics().density);
                            listView.setPadding(0, 0, 0, padding);
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppController.DEBUG) Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (AppController.DEBUG) Log.d(TAG, "onDetach");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "onResume()");
        // Posting to the main looper runs the cache fill after onResume returns, so cached rows
        // appear first and a later network result replaces them.
        new Handler(Looper.getMainLooper()).post(new CacheLoadRunnable(this));
        requestDataIfStale();
    }

    /**
     * Shared hook for cache and network loads. It logs the result and, with auto-open on, type 3,
     * no open room and exactly one class, opens that class taken from the cache, which classes
     * mirrors after each load.
     */
    public static void onClassesLoaded(ClassesListFragment fragment) {
        Logger2.info(TAG, "onClassesLoaded()");
        Logger2.info(TAG, "getClassesList: classesList.size(): " + fragment.classes.size());
        Logger2.warn(TAG, "getClassesList: LAST PAGE: " + fragment.lastPage);
        for (Topic room : fragment.classes) {
            Logger2.info(TAG, "onClassesLoaded: after load: " + room.topic);
        }
        // Open the only class directly when auto-open is enabled for the embedded view
        if (fragment.autoOpenFirst && 3 == fragment.listType && fragment.chatRoomFragment == null
                && fragment.classes.size() == 1) {
            fragment.openChatRoom(fragment.controller.roomDataCache.getRooms().get(0));
        }
    }

    /**
     * Only stops the spinner when the room cache reports no new data is needed; otherwise it
     * resets paging and reloads from page 0, so lastPage no longer blocks loading.
     */
    public final void requestDataIfStale() {
        RoomDataCache roomDataCache = controller.roomDataCache;
        boolean canRequestNewData = roomDataCache.canRequestNewData();
        if (!canRequestNewData) {
            swipeRefresh.setRefreshing(false);
        } else {
            page = 0;
            lastRequestedPage = 0;
            lastPage = false;
            loadClasses(page);
        }
    }

    /**
     * Requests LIMIT rooms at offset page * LIMIT, e.g. page 2 asks for rooms 100 to 149, and
     * returns early once lastPage is set. The callback keeps the page number so the result knows
     * whether to replace or append.
     */
    public final void loadClasses(final int page) {
        Logger2.info(TAG, "loadClasses: page: " + page);
        if (lastPage) {
            Logger2.info(TAG, "loadClasses: is last page :: NOT load");
            return;
        }
        swipeRefresh.setRefreshing(true);

        NotificationController notificationController = controller.notificationController;
        notificationController.getClassesList(LIMIT, page * LIMIT,
            new ClassesPageCallback(this, page));
    }

    /**
     * Does nothing if the activity is gone or finishing, because the transaction needs its
     * fragment manager.
     */
    public final void openChatRoom(final Topic room) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        chatRoomRoot.setVisibility(View.VISIBLE);
        // The room chat is added into this view's container and reports its closing back to this
        // fragment.
        chatRoomFragment = RoomChatFragment.newInstance(2, room.name);
        chatRoomFragment.closeListener = ClassesListFragment.this;
        FragmentManager chatFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction chatFragmentTransaction = chatFragmentManager.beginTransaction();
        chatFragmentTransaction.add(R.id.fragment_chat_room_container, chatRoomFragment);
        chatFragmentTransaction.commit();
        chatRoomToolbar.setVisibility(View.VISIBLE);
        chatRoomLabel.setText(room.topic);
        // The close button appears only when there are other classes to go back to; with one class
        // the room stays open.
        if (classes.size() > 1) {
            closeChatRoomButton.setVisibility(View.VISIBLE);
        } else {
            closeChatRoomButton.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the embedded chat and clears chatRoomFragment, so a second call returns early and
     * auto-open can run again; any exception is ignored.
     */
    public void closeChatRoom() {
        try {
            if (getActivity() == null
                    || getActivity().isFinishing()
                    || this.chatRoomFragment == null) {
                return;
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this.chatRoomFragment);
            fragmentTransaction.commit();
            chatRoomRoot.setVisibility(View.GONE);
            this.chatRoomFragment = null;
        } catch (Exception ignored) {
        }
    }

    public class RoomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Treats a null classes list as empty.
            return classes != null ? classes.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return classes.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Topic room = classes.get(position);
            View vi = convertView;
            RoomViewHolder holder;
            // Rows are inflated once and reused through the holder in the tag.
            if (vi == null) {
                vi = getActivity().getLayoutInflater().inflate(R.layout.room_list_row, null);
                holder = new RoomViewHolder();
                holder.titleText = vi.findViewById(R.id.listText);
                holder.subtitleText = vi.findViewById(R.id.listSubText);
                holder.iconView = vi.findViewById(R.id.listIcon);
                holder.tmsButton = vi.findViewById(R.id.btn_tms);
                vi.setTag(holder);
            } else {
                holder = (RoomViewHolder) vi.getTag();
            }
            holder.titleText.setText(room.topic);
            // Subtitle and the extra button are always hidden, and every row shows the same
            // bundled classes avatar, loaded by a res URI built from the drawable id.
            holder.subtitleText.setVisibility(View.GONE);
            holder.tmsButton.setVisibility(View.GONE);
            Uri imageUri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(R.drawable.classes_avatar))
                    .build();
            holder.iconView.setImageURI(imageUri);
            return vi;
        }
    }

    /**
     * Caches a row's views for reuse.
     */
    public static class RoomViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public SimpleDraweeView iconView;
        public ImageButton tmsButton;
    }

}
