/*
 * Shows the current channel's ban list and lets moderators or owners lift a ban. onCreateView
 * connects the list to BanListAdapter, empties items and asks AppController to load the ban list.
 * onUsersLoaded later replaces the contents of items and refreshes the adapter. When scrolling
 * stops, each row in the visible range whose item reports isDeletable gets a basic-profile request
 * handled by a ProfileResponseHandler. The fragment adds itself as a listener on the host activity
 * in onAttach and calls the host's selectAll in onDetach.
 */
package app.chat.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import app.call.audio.AppSettings;
import app.call.audio.NotificationController;
import app.model.ChannelListItem;
import app.ui.listeners.ActivityCallbacks;
import app.ui.listeners.BaseVideoActivity;
import androidx.fragment.app.Fragment;
import tv.ip.mano.R;

public class BanListFragment extends Fragment implements BaseVideoActivity.UserListListener {

    public ImageButton btnBack;
    public ListView listView;
    /**
     * Host activity, cast in onCreate. The row click handlers use it to show toasts, so it must be
     * set before any row can be tapped.
     */
    public ActivityCallbacks host;

    /**
     * Caches a row's subviews in the row's tag, so a recycled row does not need findViewById
     * again.
     */
    public static class ViewHolder {
        public SimpleDraweeView icon;
        public TextView text;
        public ImageButton optionsButton;
    }

    public static final int FIRST_INDEX = 0;

    /**
     * Inclusive range of visible row positions. onScroll rewrites it on every callback, and the
     * idle-state handler reads it.
     */
    public int firstVisible = FIRST_INDEX, lastVisible = FIRST_INDEX;

    /**
     * The one list object the adapter reads from. It is changed in place rather than reassigned,
     * so the adapter always sees the current contents.
     */
    public List<ChannelListItem> items = new ArrayList<>();

    public BanListAdapter adapter = new BanListAdapter();

    /**
     * Reads straight from the fragment's items list and uses each position as that row's id.
     */
    public class BanListAdapter extends BaseAdapter {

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
            return i;
        }

        /**
         * Typed form of getItem, used by the scroll listener to reach each visible
         * ChannelListItem.
         */
        public ChannelListItem getItemAt(int i){
            return items.get(i);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // getting the list data
            final ChannelListItem item = items.get(i);

            View view;
            final BanListFragment.ViewHolder holder;

            // A null convertView means there is no row to recycle, so a new row is inflated and
            // given a holder. Otherwise the holder is read back from the recycled row's tag.
            if (convertView == null) {

                view = getActivity().getLayoutInflater().inflate(R.layout.person_list_row, null);

                holder = new BanListFragment.ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.listText);
                holder.icon = (SimpleDraweeView) view.findViewById(R.id.listIcon);

                holder.optionsButton = (ImageButton) view.findViewById(R.id.btn_options);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (BanListFragment.ViewHolder)view.getTag();
            }

            // The label shows the raw key, while the toasts below show the key with its device
            // suffix stripped.
            holder.text.setText(item.key);

            // Listeners are set again on every bind, so a recycled row acts on its new item and
            // not on the one it showed before.
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String nick = AppSettings.stripDeviceSuffix(item.key);
                    host.showToast(nick);
                }
            });

            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String nick = AppSettings.stripDeviceSuffix(item.key);
                    host.showToast(nick);
                }
            });

            // The options button is made visible and given the unban menu only when the current
            // user can moderate or owns the channel.
            if(AppController.instance.canModerate() ||  AppController.instance.isOwner()){
                holder.optionsButton.setVisibility(View.VISIBLE);
                // set button visibility
                holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is anchored on the tapped button and holds one entry with id
                        // 6, added below. The menu listener matches on that same id.
                        PopupMenu popup = new PopupMenu(getActivity(), view);

                        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                int buttonId = menuItem.getItemId();

                                // desbanir
                                if(buttonId == 6){

                                    // The ban is removed under the key with its device suffix
                                    // stripped, and then the ban list for the current channel is
                                    // requested again.
                                    String banNick = item.key;
                                    final String channel = AppController.instance.channelName;

                                    banNick = AppSettings.stripDeviceSuffix(banNick);

                                    String reason = banNick + "!*@*";

                                    AppController.instance.setUserBanned(channel, banNick, false);

                                    AppController.instance.loadBanList(AppController.instance.channelName);
                                }

                                // Returning false reports the menu click as not consumed by this
                                // listener.
                                return false;
                            }
                        };

                        popup.setOnMenuItemClickListener(listener);

                        popup.getMenu().add(0, 6, 1, "Desbanir");
                        popup.show();
                    }
                });
            }

            // Setting Uri.EMPTY first replaces any avatar left on a recycled row before the new
            // URL is set.
            holder.icon.setImageURI(Uri.EMPTY);

            // The avatar URL is built from the key with its device suffix stripped and then
            // lowercased.
            holder.icon.setImageURI(Uri.parse(
                    AppController.instance.settings.getUserAvatarThumbUrl(AppSettings.stripDeviceSuffix(item.key).toLowerCase())
            ));

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_channel_ban_list, container, false);

        // UI references
        btnBack = (ImageButton) view.findViewById(R.id.btn_back);

        listView = (ListView) view.findViewById(R.id.list_view);

        listView.setAdapter(adapter);

        listView.setOnScrollListener(new ListView.OnScrollListener(){
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    firstVisible = firstVisibleItem;
                    // For example, firstVisibleItem 5 and visibleItemCount 4 give lastVisible 8,
                    // so rows 5 to 8 are checked when scrolling stops.
                    lastVisible = firstVisibleItem + visibleItemCount - 1;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // We're not scrolling
                if(scrollState == 0){

                    // Rows are checked only once scrolling settles, so a fast fling does not send
                    // a request for every row it passes.
                    for(int k = firstVisible; k <= lastVisible; k++){

                        ChannelListItem item = adapter.getItemAt(k);

                        if(item.isDeletable()){
                            // Each request carries its own handler, built from this fragment and
                            // that row's item.
                            ProfileResponseHandler responseHandler = new ProfileResponseHandler(BanListFragment.this, item);
                            NotificationController nc = AppController.instance.notificationController;
                            nc.getUserBasicProfile(item.key, responseHandler);
                        }
                    }
                }
            }
        });

        // clean user list
        items.clear();
        // items lives on the fragment, so rows from an earlier view of this fragment are cleared
        // before the new load starts.
        adapter.notifyDataSetChanged();

        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The load is requested only after the list has been emptied, so old rows are not shown
        // while it runs.
        AppController.instance.loadBanList(AppController.instance.channelName);

        return view;
    }

    @Override
    public void onDetach() {
        // flag the lifecycle call as handled
        super.onDetach();

        // Any exception is swallowed, including a null activity or an activity that is not
        // ActivityCallbacks.
        try{
            ((ActivityCallbacks)getActivity()).selectAll();
        } catch(Exception ignored){}
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment as the host's user-list listener. A failed cast or a null
        // activity is ignored.
        try {
            ((ActivityCallbacks) getActivity()).addListener(this);
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike onAttach, this cast is not wrapped in a try, so the host activity must implement
        // ActivityCallbacks.
        host = (ActivityCallbacks)getActivity();
    }

    @Override
    public void onUsersLoaded(List<ChannelListItem> newItems) {
        // Items are replaced in place because the adapter holds this same list object.
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }
}
