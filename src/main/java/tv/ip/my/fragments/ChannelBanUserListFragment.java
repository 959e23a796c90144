/*
 * Shows the channel's banned users and lets an operator or the channel's owner lift a ban.
 * Creating the view clears the list, wires a back button that pops this fragment, and sends a
 * ban-list request through AppController. onAttach and onDetach register and unregister the
 * fragment with the host activity, and updateUserView replaces the list the adapter reads. Rows
 * show the name and avatar; the options menu has a single unban item, which asks for the ban to be
 * removed and then requests the ban list again. Missing avatars are fetched for visible rows once
 * scrolling stops, the same way the audience list does.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChannelUser;
import tv.ip.platform.NotificationParams;

/**
 * A simple {@link Fragment} subclass.
 */
public class ChannelBanUserListFragment extends Fragment implements MyVideoActivity.ChannelAudienceInterface {
    private static final String TAG = "ChannelBanUserListFragment";

    private VideoActivityInterface parentActivity;
    private ListView listView;
    /**
     * Back button in the layout; tapping it calls closeView.
     */
    private ImageButton btnClose;
    private AudienceListAdapter adp;

    // lazy load
    private boolean mIsScrolling = false;
    /**
     * Inclusive range of visible row indexes, set by onScroll and read by loadVisibleUsersAvatars.
     */
    private int mListStartItem = 0;
    private int mListEndItem = 0;

    private List<ChannelUser> userList = new ArrayList<>();

    /**
     * The adapter is built in the constructor, so it outlives view recreation and can receive
     * updates before the view exists.
     */
    public ChannelBanUserListFragment() {
        // Required empty public constructor
        adp = new AudienceListAdapter();
    }

    /**
     * Takes no arguments and sets no Bundle; it is equivalent to calling the constructor.
     */
    public static ChannelBanUserListFragment newInstance() {
        ChannelBanUserListFragment fragment = new ChannelBanUserListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must implement VideoActivityInterface or this cast throws ClassCastException;
        // row clicks open profiles through it.
        parentActivity = (VideoActivityInterface)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_channel_ban_list, container, false);
        btnClose = (ImageButton) view.findViewById(R.id.btn_back);

        listView = (ListView)view.findViewById(R.id.list_view);
        listView.setAdapter(adp);

        // Lazy Load
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mIsScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

                // Avatar requests are sent only once the list is idle, not for every row a fling
                // passes.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadVisibleUsersAvatars();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mListStartItem = firstVisibleItem;
                // With firstVisibleItem 3 and visibleItemCount 4 the inclusive range is 3 to 6.
                mListEndItem = firstVisibleItem + visibleItemCount - 1;
            }
        });

        // Clear list
        userList.clear();
        // Rows left from an earlier view are dropped before the new request, so old bans are not
        // shown while it is pending.
        adp.notifyDataSetChanged();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView();
            }
        });

        // A fresh ban-list request is sent each time the view is created.
        AppController.getInstance().requestChannelBanList();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment with the host; any exception, including a ClassCastException
        // when the host lacks the interface, is swallowed so attaching still succeeds.
        try {
            ((VideoActivityInterface) getActivity()).onChannelBanUserListFragmentAttach(this);
        } catch (Exception e){}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters from the host, swallowing exceptions in the same way as onAttach.
        try {
            ((VideoActivityInterface) getActivity()).onChannelBanUserListFragmentDetach();
        } catch (Exception e){}
    }

    // recebe a lista do controller
    public void updateUserView(List<ChannelUser> list) {
        // Copies the given users into the shared list and redraws; call it on the UI thread.
        userList.clear();
        userList.addAll(list);
        adp.notifyDataSetChanged();
    }

    /**
     * Holds only the views this row type uses and is kept in the row's tag for reuse.
     */
    private static class Holder {
        SimpleDraweeView avatar;
        TextView name;
        ImageButton btnOptions;
    }

    private class AudienceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public ChannelUser getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChannelUser u = getItem(position);
            Holder holder;
            // Inflates and caches a new row only when there is no recycled one to reuse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.person_list_row, null);
                holder = new Holder();
                holder.name = (TextView)convertView.findViewById(R.id.listText);
                holder.avatar = (SimpleDraweeView)convertView.findViewById(R.id.listIcon);
                holder.btnOptions = (ImageButton) convertView.findViewById(R.id.btn_options);
                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }

            holder.name.setText(u.getNickname());
            // Click handlers are rebound on each bind so they open the profile of the user now in
            // this row.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.showProfile(AppController.getInstance().removeBotSuffix(u.getNickname()));
                }
            });
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.showProfile(AppController.getInstance().removeBotSuffix(u.getNickname()));
                }
            });

            // The options button is made visible and wired only when the local user is an operator
            // or owns the channel or call.
            if (AppController.getInstance().isIAmOperator() || AppController.getInstance().isMyChannelOrCall()) {
                holder.btnOptions.setVisibility(View.VISIBLE);
                holder.btnOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // Item 6 is the single unban entry; after asking for the ban to be
                                // removed, the ban list is requested again so the list can reflect
                                // the change.
                                switch (item.getItemId()) {
                                    case 6:
                                        AppController.getInstance().requestRemoveBanChannelUser(u.getNickname());
                                        AppController.getInstance().requestChannelBanList();
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });
                        // Unlike the audience menu, there is no exception for the local user's own
                        // row.
                        popup.getMenu().add(0, 6, 1, "Desbanir");
                        popup.show();
                    }
                });
            }

            // Clears a recycled row's old image before loading the thumbnail for this nickname,
            // with its bot suffix removed and lowercased.
            holder.avatar.setImageURI(Uri.EMPTY);
            holder.avatar.setImageURI(Uri.parse(
                    AppController.getInstance().getAppSettings().getUserAvatarThumbUri(
                            AppController.getInstance().removeBotSuffix(u.getNickname()).toLowerCase())));

            return convertView;
        }
    }

    private void loadVisibleUsersAvatars() {
        // Walks the recorded visible range; an empty range, where the end is below the start,
        // sends no requests.
        for (int i = mListStartItem; i <= mListEndItem; i++) {
            ChannelUser u = adp.getItem(i);
            loadUserAvatar(u);
        }
    }

    private void loadUserAvatar(final ChannelUser u) {
        // Fetches only for users not flagged isIrmUser that have no avatar id yet, so each such
        // user is fetched until an id is stored.
        if (!u.isIrmUser() && (u.getAvatarId() == null || u.getAvatarId().isEmpty())) {
            Log.d("LOGAVATAR", "getAvatarId() == null ");
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                    Log.d("LOGAVATAR", "onSuccess");
                    JSONObject resp = (JSONObject) response;
                    // Only an object body is used; a missing "avatar_id" key leaves the user
                    // unchanged.
                    if (resp.get("body").getClass() == JSONObject.class) {
                        JSONObject body = resp.getJSONObject("body");
                        if (body.has("avatar_id")) {
                            String avatarId = body.getString("avatar_id");
                            Log.d("LOGAVATAR", "avatarId: " + avatarId);
                            u.setAvatarId(avatarId);
                            MyDatabaseHelper.getInstance().setAvatar(u.getNickname(), avatarId);
                            try {
                                // The redraw is posted to the UI thread; a null activity after
                                // detaching raises an exception that is caught and printed.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adp.notifyDataSetChanged();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onError(@Nullable ResponseError responseError, @Nullable Object errorResponse, NotificationParams.NotificationType notificationType) {
                    // Service errors go to AppController along with the affected user.
                    AppController.getInstance().parseServicesErrorMessages(responseError, notificationType, u);
                }
            };
            // Asynchronous profile lookup; the listener handles the reply later.
            AppController.getInstance().getMyServicesController().getUserBasicProfile(u.getNickname(), listener);
        }
    }

    /**
     * Pops the top entry of the activity's support fragment back stack; it needs an attached
     * activity, since getActivity() is dereferenced.
     */
    public void closeView() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
