/*
 * Shows the quiz winners list once a round ends and fills in winners' display names as rows scroll
 * into view. onCreate starts an asynchronous fetch of the result, and that fetch can finish before
 * or after onCreateView builds the list. The network callback parses the winners into userList,
 * appends an empty row, and flags the first row to draw the header with reward, "you win" and "no
 * winners" text. Scroll events keep mListStartItem and mListEndItem current, and
 * loadVisibleUserInfo resolves names for that range from the local database or a profile request.
 */
package tv.ip.my.quiz;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;
import tv.ip.platform.NotificationParams;

public class QuizResultFragment extends QuizBaseFragment {

    private ImageButton btnClose;

    private List<Button> answerButtons = new ArrayList<>();

    private boolean answered = false;

    private int type = 1;
    private int questionId = 0;

    private String dataReceived;

    /**
     * The JSON text is stored under the "data" argument key, so the fragment can be recreated from
     * its Bundle.
     */
    public static QuizResultFragment newInstance(String data) {
        QuizResultFragment fragment = new QuizResultFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    private ListView listView;

    private ListAdapter adapter;

    /**
     * Written only on the UI thread, inside loadWinners' runOnUiThread block, and read by
     * ListAdapter as its backing rows.
     */
    private List<MyUser> userList;

    /**
     * Both are set by the loadWinners callback and read only when the header row is bound in
     * getView.
     */
    private String reward = "";
    private boolean isWinner = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        adapter = new ListAdapter();
        userList = new ArrayList<>();
        // The adapter and userList are created before the request starts, so the callback always
        // has a list to fill even if the view is not built yet.
        loadWinners();

        controller.showQuestionNotification(new WeakReference<>(getContext()), getString(R.string.quiz_notification_result_title), getString(R.string.quiz_notification_result_message));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quiz_result, container, false);

        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try {
                    listener.closeQuizView("quiz_view", true);
                } catch (Exception e) {
                }
            }
        });

        TextView tvLifeCount = (TextView) rootView.findViewById(R.id.life_count_txt);
        TextView tvPlayerCount = (TextView) rootView.findViewById(R.id.people_count_txt);
        View vLifeCountView = rootView.findViewById(R.id.life_count_view);
        // A negative life count hides the whole counter view instead of showing a number.
        if (controller.getLifes() >= 0) {
            tvLifeCount.setText(String.valueOf(controller.getLifes()));
        } else {
            vLifeCountView.setVisibility(View.GONE);
        }
        tvPlayerCount.setText(String.valueOf(controller.getPlayersCount()));

        listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Names are looked up only once scrolling stops, not for every row that passes
                // during a fling.
                if (scrollState == SCROLL_STATE_IDLE)
                    loadVisibleUserInfo();
            }

            @Override
            public void onScroll(AbsListView view, int i, int i1, int i2) {
                // The parameters are first visible position and visible count, so first 4 and
                // count 6 give the inclusive range 4..9.
                mListStartItem = i;
                mListEndItem = i+i1-1;
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        // Leaving this screen marks the quiz as FINISHED on the shared controller.
        controller.setQuizState(QuizController.QuizState.FINISHED);
        super.onDetach();
    }

    private void loadWinners() {
        ResponseListener createSessionListener = new ResponseListener() {
            @Override
            public void onSuccess(Object o, NotificationParams.NotificationType notificationType) throws JSONException {
                JSONObject response = (JSONObject) o;
                JSONObject jsonBody = response.optJSONObject("body");
                // Accepts the winners either directly in "body" or nested one level down in
                // "body.data".
                if (jsonBody.has("data"))
                    jsonBody = jsonBody.getJSONObject("data");
                reward = jsonBody.optString("reward", "");
                String username = AppController.getInstance().getAppSettings().getUserInfo().getNick();
                JSONArray winners = jsonBody.getJSONArray("winners");
                final List<MyUser> newUsers = new ArrayList<>();
                for (int i = 0; i < winners.length(); i++) {
                    String winner = winners.getString(i);
                    // Nick matching ignores case, so "Ana" in the list matches a local nick "ana".
                    if (!isWinner && winner.equalsIgnoreCase(username))
                        isWinner = true;
                    newUsers.add(new MyUser(winner));
                }
                // empty trailing entry; the first entry carries the header
                newUsers.add(new MyUser(""));
                // With zero winners the empty row is the only entry, so it carries the header,
                // getCount() returns 1 and the header shows the no-winners text.
                newUsers.get(0).setHasHeader(true);
                try {
                    Log.d("QUIZLOG", "createSession response: " + jsonBody.toString());
                } catch (Exception e) {
                }

                try {
                    // OkHttp runs enqueued callbacks on a background thread, so list and adapter
                    // changes are posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userList.addAll(newUsers);
                            adapter.notifyDataSetChanged();
                            // The initial range is inclusive: 4 rows give 0..3, while 15 rows are
                            // capped to 0..10 until a scroll reports the real visible range.
                            if (userList.size() > 10)
                                mListEndItem = 10;
                            else
                                mListEndItem = userList.size() - 1;
                            loadVisibleUserInfo();
                        }
                    });
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(@Nullable ResponseError responseError, @Nullable Object o, NotificationParams.NotificationType notificationType) {
                for (Map<String, String> error : controller.getErrors(o)) {
                }
                try {
                    Log.e("QUIZLOG", "loadWinners error: " + responseError.getMessage());
                    Log.e("QUIZLOG", "loadWinners response: " + o.toString());
                } catch (Exception e) {
                }
            }
        };

        controller.getResult(createSessionListener);
    }

    private void loadVisibleUserInfo() {
        Log.d("QUIZLOG", "loadVisibleUserInfo()");
        // Both bounds are inclusive and come either from the last scroll event or from the initial
        // range set in loadWinners.
        for (int i = mListStartItem; i<=mListEndItem; i++) {
            final MyUser user = adapter.getItem(i);
            loadUserInfo(user);
        }
    }

    private void loadUserInfo(final MyUser user) {
        // The empty row has an empty nick and never needs a name.
        if (user.getNick().isEmpty())
            return;
        // A row whose name is already set was resolved earlier, so no lookup repeats when it
        // scrolls back into view.
        if (user.getName() != null && !user.getName().isEmpty())
            return;
        Log.d("QUIZLOG", "loadUserAvatar: " + user.getNick());
        // The local database is tried first; a network request is made only when it has no
        // non-empty name for this nick.
        MyUser myUser = MyDatabaseHelper.getInstance().getUser(user.getNick());
        if (myUser != null && myUser.getName() != null && !myUser.getName().isEmpty()) {
            user.setName(myUser.getName());
            // Both callers, the scroll listener and the posted Runnable, run on the UI thread, so
            // the adapter is refreshed directly here.
            adapter.notifyDataSetChanged();
        } else {
            AppController.getInstance().getMyServicesController().getUserBasicProfile(user.getNick(), new ResponseListener() {
                @Override
                public void onSuccess(Object o, NotificationParams.NotificationType notificationType) throws
                        JSONException {
                    Log.d("QUIZLOG", "loadUserAvatar: onSuccess" + user.getNick());
                    JSONObject jo = (JSONObject) o;
                    // The name is read only when "body" is a JSON object; any other body type
                    // leaves the row showing the nick.
                    if (jo.get("body").getClass() == JSONObject.class) {
                        String name = jo.getJSONObject("body").optString("name", "");
                        if (!name.isEmpty()) {
                            Log.d("QUIZLOG", "loadUserAvatar: Name" + name);
                            // The name is cached locally so later screens find it in the database
                            // without another request.
                            MyDatabaseHelper.getInstance().setName(user.getNick(), name);
                            // The MyUser instance is the same object held in userList, so the
                            // adapter sees the new name without the list being rebuilt.
                            user.setName(name);
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Binds userList rows to recycled views; the first row may also show the shared header, and
     * the trailing empty-nick row shows only that header.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (userList != null)
                return userList.size();
            return 0;
        }

        @Override
        public MyUser getItem(int i) {
            return userList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final MyUser element = getItem(i);
            Holder holder;
            // New views get a Holder stored as their tag, and recycled views reuse it so the
            // findViewById lookups run once per view.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.quiz_winner_list_row, null);
                holder = new Holder();
                holder.name = (TextView) view.findViewById(R.id.listText);
                holder.nick = (TextView) view.findViewById(R.id.listSubText);
                holder.avatar = (SimpleDraweeView) view.findViewById(R.id.listIcon);
                holder.header = view.findViewById(R.id.header);
                holder.userview = view.findViewById(R.id.parent_view);
                holder.reward =  (TextView) view.findViewById(R.id.reward_txt);
                holder.noWinners =  (TextView) view.findViewById(R.id.no_winner_txt);
                holder.youWin = (TextView) view.findViewById(R.id.txt_you_win);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            // The empty-nick row hides its user section, leaving only the header visible when it
            // is also the first row.
            if (element.getNick().isEmpty())
                holder.userview.setVisibility(View.GONE);
            else
                holder.userview.setVisibility(View.VISIBLE);
            // Until a name is resolved, the nick is shown in both text fields.
            holder.name.setText(element.getName() != null ? element.getName() : element.getNick());
            holder.nick.setText(element.getNick());
            holder.nick.setVisibility(View.VISIBLE);
            holder.nick.setLines(1);
            if (element.hasHeader()) {
                holder.header.setVisibility(View.VISIBLE);
                if (reward.isEmpty()) {
                    holder.reward.setVisibility(View.GONE);
                } else {
                    holder.reward.setVisibility(View.VISIBLE);
                    holder.reward.setText(reward);
                }
                // A count of 1 means only the empty row exists, so there are no real winners.
                if (getCount() <= 1) {
                    holder.noWinners.setVisibility(View.VISIBLE);
                } else {
                    holder.noWinners.setVisibility(View.GONE);
                }
                if (isWinner) {
                    holder.youWin.setVisibility(View.VISIBLE);
                } else {
                    holder.youWin.setVisibility(View.GONE);
                }
                holder.header.setClickable(true);
            } else {
                holder.header.setVisibility(View.GONE);
            }

            // The avatar comes from a URI built from the nick, so it can load before the display
            // name is known.
            holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(element.getNick())));
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            return view;
        }
    }

    /**
     * Caches one row's child views; header fields are used only on the row flagged as header.
     */
    private static class Holder {
        View userview;
        View header;
        TextView noWinners;
        TextView name;
        TextView nick;
        SimpleDraweeView avatar;
        TextView reward;
        TextView youWin;
    }

    /**
     * Inclusive visible-row range, updated by onScroll and seeded by loadWinners, that drives
     * loadVisibleUserInfo.
     */
    private int mListStartItem = 0;
    private int mListEndItem = 0;

}
