/*
 * Shows the current channel's banned members in a list and lets owners or moderators lift a ban.
 * onCreateView builds the list, clears it and asks AppController to load the ban list for the
 * channel. Loaded users arrive through onUsersLoaded, which replaces items and refreshes the
 * adapter. When scrolling stops, each visible row whose item reports isDeletable() gets a
 * basic-profile request. Its MemberLoadCallback fills in display data and refreshes the adapter
 * again. Removing a ban from a row menu requests the list again, so the flow restarts.
 */
package app.chat.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.AppController;
import app.model.ChannelListItem;
import app.ui.listeners.ActivityCallbacks;
import app.ui.listeners.BaseVideoActivity.UserListListener;
import tv.ip.mano.R;

public class ChannelBanListFragment extends androidx.fragment.app.Fragment implements UserListListener  {

    /**
     * Hosting activity, cast in onCreate; the row click handlers use it to show toasts.
     */
    public ActivityCallbacks host;

    public ImageButton backButton;
    public ListView listView;
    public MemberListAdapter adapter;
    /**
     * Inclusive index range of the rows last reported by the scroll listener. Both start at 0, so
     * before any onScroll call only row 0 is covered.
     */
    public int firstVisible = 0;
    public int lastVisible = 0;

    /**
     * Backing list for the adapter; onUsersLoaded replaces its whole content.
     */
    public List<ChannelListItem> items = new ArrayList<ChannelListItem>();

    public ChannelBanListFragment() {
    	// Created here so the adapter exists before onCreateView attaches it and before a
    	// MemberLoadCallback refreshes it through this fragment.
    	adapter = new MemberListAdapter();
	}

    /**
     * Asks the activity to save its state. Any failure is ignored, including a ClassCastException
     * from an activity that does not implement ActivityCallbacks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try{
        	((ActivityCallbacks)getActivity()).saveState();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onAttach(Context activity) {
    	super.onAttach(activity);
    	// Passes this fragment to the activity's setAdapterState. Exceptions are swallowed, so
    	// attaching to another activity type does not crash here.
    	try {
    	((ActivityCallbacks)getActivity()).setAdapterState(this);
    } catch (Exception ex) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike in onAttach, this cast is unguarded, so the activity must implement
        // ActivityCallbacks.
        host = ((ActivityCallbacks)getActivity());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_ban_list, container, false);

        TextView tv = (TextView)v.findViewById(R.id.txt_title);
        tv.setText("Usuários silenciados");

        backButton = (ImageButton)v.findViewById(R.id.btn_back);
        listView = (ListView)v.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView arg0, int start, int visibleCount, int totalCount) {
                firstVisible = start;
                // visibleCount includes the first row, so start 3 with 5 visible rows gives
                // lastVisible 7.
                lastVisible = start + visibleCount - 1;
            }
            @Override
            public void onScrollStateChanged(AbsListView arg0, int state) {

                // Profile lookups wait until scrolling settles, so only the rows the user stops on
                // are requested and not every row flung past.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    // Both ends are inclusive; for example, first 3 and last 7 checks rows 3
                    // through 7.
                    for (int i = firstVisible; i <= lastVisible; i++) {

                        final ChannelListItem item = adapter.getItemAt(i);

                        if (item.isDeletable()) {
                            MemberLoadCallback cb = new MemberLoadCallback(ChannelBanListFragment.this, item);
                            AppController.instance.notificationController.getUserBasicProfile(item.key, cb);
                        }
                    }
                }
            }
        });

        // Empties any rows left from an earlier view, so the list starts blank until new users are
        // loaded.
        items.clear();
        adapter.notifyDataSetChanged();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        // Requests the ban list for AppController's current channel.
        AppController.instance.loadBanList(AppController.instance.channelName);

        return v;
    }

    /**
     * Replaces the whole list with the loaded users and redraws; an empty list clears the screen.
     */
    @Override
    public void onUsersLoaded(List<ChannelListItem> list) {

        items.clear();
        items.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * View lookups cached on each row through setTag, so recycled rows skip findViewById.
     */
    public static class MemberRowHolder
    {
        public TextView nameText;
        public SimpleDraweeView iconView;
        public ImageButton optionsButton;
    }

    public class MemberListAdapter extends BaseAdapter {
        public MemberListAdapter() {
        }

        /**
         * Typed accessor used by the scroll listener. Like List.get, it throws for an index
         * outside items.
         */
        public ChannelListItem getItemAt(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, so ids shift whenever the list is reloaded.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            final ChannelListItem item = items.get(i);
            MemberRowHolder holder;
            // A null view means no recycled row is available, so a new row is inflated and its
            // holder stored as the tag. Otherwise the holder stored earlier is reused.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.person_list_row, null);
                holder = new MemberRowHolder();
                holder.nameText = (TextView)view.findViewById(R.id.listText);
                holder.iconView = (SimpleDraweeView) view.findViewById(R.id.listIcon);
                holder.optionsButton = (ImageButton) view.findViewById(R.id.btn_options);
                view.setTag(holder);
            } else {
                holder = (MemberRowHolder) view.getTag();
            }
            // The row shows the raw key; the display name only appears in the toast when the name
            // or icon is tapped.
            holder.nameText.setText(item.key);
            
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.showToast(AppController.instance.getDisplayName(item.key));
                }
            });

            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.showToast(AppController.instance.getDisplayName(item.key));
                }
            });

            // Only owners or moderators get the options button and its single-item menu.
            if (AppController.instance.isOwner() || AppController.instance.canModerate()) {

                holder.optionsButton.setVisibility(View.VISIBLE);
                holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(getActivity(), view);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    // Id 6 matches the one menu item added below. It clears the
                                    // ban for this key and then requests the channel's list again.
                                    case 6:
                                        AppController.instance.setUserBanned(AppController.instance.channelName, item.key, false);
                                        AppController.instance.loadBanList(AppController.instance.channelName);
                                        break;
                                }
                                // Returning false leaves the click unconsumed by this listener.
                                return false;
                            }
                        });

                        popup.getMenu().add(Menu.NONE, 6, 1, "Remover");
                        popup.show();
                    }
                });
            }
                
            // Setting an empty URI first clears the image a recycled row was showing before the
            // new thumbnail is requested.
            holder.iconView.setImageURI(Uri.EMPTY);
            // The avatar URL is built from the lowercased display name of the key.
            holder.iconView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(
                    AppController.instance.getDisplayName(item.key).toLowerCase())));
            return view;
        }
    }
}
