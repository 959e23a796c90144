/*
 * Shows the result of a quiz round. On create it asks the quiz service, through the host's
 * session, for the result. It turns the winner nicks into User entries, adds one empty-nick entry
 * at the end, and shows them in a ListView whose first row also carries the header with the reward
 * and the win, lose or no-winner texts. Display names are filled in lazily: the scroll listener
 * records the visible range, and loadVisibleUserInfo resolves those rows from the local database
 * or asynchronously through AvatarLoadCallback. The reward, isWinner, totalWinners and range
 * fields are shared by the network callback, the scroll listener and the adapter. Destroying the
 * view marks the host quiz as FINISHED.
 */
package app.quiz;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import okhttp3.Request;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.Contact;
import app.model.User;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class QuizResultFragment extends PollFragment {

    public static final int START_INDEX = 0;

    public ImageButton closeButton;

    public WinnerAdapter adapter;
    public ListView listView;
    /**
     * Backs the adapter. It is only appended to on the UI thread by the result callback and always
     * ends with an empty-nick entry once the result has loaded.
     */
    public List<User> winners;
    public TextView peopleCountText;

    public String reward = "";
    public boolean isWinner = false;
    /**
     * Comes from the server's total_winners, or from the length of the winners array when the
     * server omits it; 0 shows the no-winner text in the header.
     */
    public int totalWinners = 0;
    /**
     * Inclusive positions of the rows currently on screen; onScroll keeps them current, the result
     * callback seeds listEndItem, and loadVisibleUserInfo reads both.
     */
    public int listStartItem = 0;
    public int listEndItem = 0;

    public QuizResultFragment() {
    }

    /**
     * Walks the inclusive range listStartItem..listEndItem and gives each row with a nick a
     * display name. If the name is blank, it uses the stored contact's name from ChatDatabase; if
     * that is also blank, it requests the basic profile, and AvatarLoadCallback fills the name in
     * later. Empty-nick rows are skipped. Both bounds must be valid indices into winners, because
     * getWinner does not check them. For example, with start 0 and end 3 it visits positions 0, 1,
     * 2 and 3.
     */
    public static void loadVisibleUserInfo(QuizResultFragment fragment) {
        Log.d("QUIZLOG", "loadVisibleUserInfo: mListStartItem: " + fragment.listStartItem + " - mListEndItem: " + fragment.listEndItem);
        for (int i = fragment.listStartItem; i <= fragment.listEndItem; i++) {
            User user = fragment.adapter.getWinner(i);
            if (!user.nick.isEmpty()) {
                Log.d("QUIZLOG", "loadUserAvatar: " + user.nick);
                if (user.getDisplayName() == null || user.getDisplayName().isEmpty()) {
                    Contact item = ChatDatabase.instance.getUser(user.nick);
                    if (item == null || item.getDisplayName() == null || item.getDisplayName().isEmpty()) {
                        // Asynchronous path: the name stays blank until the profile reply arrives,
                        // and AvatarLoadCallback then triggers its own redraw.
                        AppController.instance.notificationController.getUserBasicProfile(user.nick, new AvatarLoadCallback(fragment, user));
                    } else {
                        user.name = item.getDisplayName();
                        Log.d("QUIZLOG", "loadUserAvatar: Name from DB: " + user.getDisplayName());
                    }
                } else {
                    Log.d("QUIZLOG", "loadUserAvatar: Name NOT empty: " + user.getDisplayName());
                }
            }
        }
        // Redraws at once so names copied from the database appear without waiting for any network
        // reply.
        fragment.adapter.notifyDataSetChanged();
        Log.d("QUIZLOG", "loadVisibleUserInfo END");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter and the list are created before loadWinners, because its success callback
        // appends to winners and notifies this adapter.
        adapter = new WinnerAdapter();

        winners = new ArrayList<>();
        loadWinners();

        if (host != null) {
            host.showNotification(
                    new WeakReference<>(getActivity()),
                    getString(R.string.quiz_notification_result_title),
                    getString(R.string.quiz_notification_result_message)
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quiz_result, container, false);

        closeButton = rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (listener != null) {
                        listener.showMessage("quiz_view");
                    }
                } catch (Exception e) {
                }
            }
        });

        TextView lifeCountText = (TextView) rootView.findViewById(R.id.life_count_txt);
        peopleCountText = (TextView) rootView.findViewById(R.id.people_count_txt);
        View lifeCountView = rootView.findViewById(R.id.life_count_view);

        // Unlike onCreate, this dereferences host without a null check, so host must be set by the
        // time the view is built.
        int currentLifes = host.lifes;
        if (currentLifes > 0) {
            lifeCountText.setText(String.valueOf(currentLifes));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }

        // Stays hidden until the result callback sets the winner count and shows it.
        peopleCountText.setVisibility(View.GONE);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Names are looked up only when scrolling stops, so rows that merely pass by
                // during a fling trigger no lookup.
                if (scrollState == SCROLL_STATE_IDLE) {
                    QuizResultFragment.loadVisibleUserInfo(QuizResultFragment.this);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listStartItem = firstVisibleItem;
                // The end is inclusive: for example, firstVisibleItem 2 with 5 visible rows gives
                // listEndItem 2 + 5 - 1 = 6.
                listEndItem = firstVisibleItem + visibleItemCount - 1;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Leaving the result screen ends the quiz in the host's state, before the base class tears
        // the view down.
        host.state = QuizController.QuizState.FINISHED;
        super.onDestroyView();
    }

    public class WinnerAdapter extends BaseAdapter {
        public WinnerAdapter() {
        }

        public User getWinner(int i) {
            return winners.get(i);
        }

        @Override
        public int getCount() {
            // Reports no rows while winners is null, so the list can be bound before any data
            // exists.
            return winners != null ? winners.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return winners.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; nothing here uses row ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User winner = winners.get(position);
            ViewHolder v;
            if (convertView == null) {
                LayoutInflater vi = getActivity().getLayoutInflater();
                // Inflated without a parent, so the row's own layout params from its root are not
                // applied against the ListView.
                convertView = vi.inflate(R.layout.quiz_winner_list_row, null);
                v = new ViewHolder();
                v.titleText = (TextView) convertView.findViewById(R.id.listText);
                v.subtitleText = (TextView) convertView.findViewById(R.id.listSubText);
                v.icon = (SimpleDraweeView) convertView.findViewById(R.id.listIcon);
                v.header = convertView.findViewById(R.id.header);
                v.parentView = convertView.findViewById(R.id.parent_view);
                v.rewardText = (TextView) convertView.findViewById(R.id.reward_txt);
                v.noWinnerText = (TextView) convertView.findViewById(R.id.no_winner_txt);
                v.youWinText = (TextView) convertView.findViewById(R.id.txt_you_win);
                v.youLoseText = (TextView) convertView.findViewById(R.id.txt_you_lose);

                convertView.setTag(v);
            } else {
                v = (ViewHolder) convertView.getTag();
            }

            // The trailing empty-nick entry hides its body but can still show the header, which
            // keeps the header visible when there are no winners.
            if (winner.nick.isEmpty()) {
                v.parentView.setVisibility(View.GONE);
            } else {
                v.parentView.setVisibility(View.VISIBLE);
            }
            // Falls back to the nick while the display name is still unresolved (null).
            v.titleText.setText(winner.getDisplayName() != null ? winner.getDisplayName() : winner.nick);
            v.subtitleText.setText(winner.nick);
            v.subtitleText.setVisibility(View.VISIBLE);
            v.subtitleText.setLines(1);

            // Only the pinned row, position 0, carries the header block with the reward and the
            // outcome texts.
            if (winner.pinned) {
                v.header.setVisibility(View.VISIBLE);
                if (reward.isEmpty()) {
                    v.rewardText.setVisibility(View.GONE);
                } else {
                    v.rewardText.setVisibility(View.VISIBLE);
                    v.rewardText.setText(reward);
                }
                if (totalWinners == 0) {
                    v.noWinnerText.setVisibility(View.VISIBLE);
                } else {
                    v.noWinnerText.setVisibility(View.GONE);
                }
                // The you-win text appears when the current user won; the you-lose text appears
                // only when someone else won, so with zero winners only the no-winner text shows.
                if (isWinner) {
                    v.youWinText.setVisibility(View.VISIBLE);
                } else {
                    if (totalWinners > 0) {
                        v.youLoseText.setVisibility(View.VISIBLE);
                    }
                }
                v.header.setClickable(true);
            } else {
                v.header.setVisibility(View.GONE);
            }

            v.icon.setVisibility(View.VISIBLE);
            // The avatar is loaded from a URL derived from the nick, independent of whether the
            // display name has been resolved.
            v.icon.setImageURI(
                    Uri.parse(AppController.instance.settings.getUserAvatarUrl(winner.nick)));

            v.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return convertView;
        }

    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip repeated findViewById
     * lookups.
     */
    public static class ViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public TextView rewardText;
        public TextView noWinnerText;
        public TextView youWinText;
        public TextView youLoseText;
        public SimpleDraweeView icon;
        public View header;
        public View parentView;
    }

    /**
     * Sends GET {baseUrl}/quiz/{quizId}/result?skey=... on the host session's client and fills the
     * list from the reply. If the host has no skey, it sends the user back to the quiz view
     * through the listener instead. When the session is already finished, nothing is sent and no
     * fallback runs either.
     */
    public final void loadWinners() {

        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onError(ApiException exception, Object response, ChatNotification.NotificationType notificationType) {
                try {
                    Log.e("QUIZLOG", "loadWinners error: " + exception.message);
                    Log.e("QUIZLOG", "loadWinners response: " + response.toString());
                } catch (Exception ignore) {
                }
                try {
                    if (getActivity() != null && !getActivity().isFinishing() && exception != null) {
                        // Retries on code 0 or any 5xx code by calling loadWinners again at once
                        // on a new thread; the session client's RetryInterceptor has already
                        // waited between its own attempts. 4xx errors are not retried.
                        if (exception.code == 0 || exception.code >= 500) {
                            Log.e("QUIZLOG", "loadWinners again error code: " + exception.code);
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadWinners();
                                }
                            });
                            t.start();
                        }
                    }
                } catch (Exception ex) {
                    Logger2.d(ex);
                }
            }

            @Override
            public void onSuccess(Object response, ChatNotification.NotificationType notificationType) throws JSONException {
                JSONObject json = (JSONObject) response;

                // The result fields sit in "body", or in "body"."data" when that wrapper is
                // present.
                JSONObject information = json.optJSONObject("body");
                if (information.has("data")) {
                    information = information.getJSONObject("data");
                }
                reward = information.optString("reward", "");
                isWinner = information.optBoolean("winner", false);
                // The value -1 marks a missing total_winners; it is replaced below by the array
                // length, for example 3 nicks give 3.
                totalWinners = information.optInt("total_winners", -1);
                String currentUserId = AppController.instance.getOwnNick();
                JSONArray winnersArray = information.optJSONArray("winners");
                if (winnersArray == null) {
                    winnersArray = new JSONArray();
                }
                if (totalWinners == -1) {
                    totalWinners = winnersArray.length();
                }
                final List<User> newWinners = new ArrayList<>();
                for (int i = 0; i < winnersArray.length(); i++) {
                    String winner = winnersArray.getString(i);

                    // The current user counts as a winner if their own nick appears in the list,
                    // compared case-insensitively, even when the server's "winner" flag is false.
                    if (!isWinner && winner.equalsIgnoreCase(currentUserId)) {
                        isWinner = true;
                    }

                    newWinners.add(new User(winner));
                }
                // An entry without nick keeps the header row even when there are no winners
                newWinners.add(new User(""));
                // Position 0 gets the header: the first winner, or the empty entry when there are
                // none. For example, winners [a, b] give the list [a, b, ""] with a pinned.
                newWinners.get(0).pinned = true;

                try {
                    Log.d("QUIZLOG", "createSession response: " + information.toString());
                } catch (Exception ignore) {
                }

                try {
                    // List changes and view updates run on the UI thread; if getActivity() is null
                    // here, the exception is swallowed and the result is dropped.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            winners.addAll(newWinners);
                            adapter.notifyDataSetChanged();
                            // Seeds the visible range before any scroll event: 15 entries give 10
                            // (rows 0 to 10), and 4 entries give 3. listStartItem is left
                            // unchanged.
                            listEndItem = winners.size() > 10 ? 10 : winners.size() - 1;
                            peopleCountText.setText(String.valueOf(totalWinners));
                            peopleCountText.setVisibility(View.VISIBLE);
                            loadVisibleUserInfo(QuizResultFragment.this);
                        }
                    });
                } catch (Exception ignore) {
                }
            }
        };

        if (host != null) {
            boolean callbackExecuted = false;
            String currentSKey = host.skey;
            if (currentSKey != null && !currentSKey.isEmpty()) {

                QuizServicesController service = host.session;
                String skey = host.skey;
                int quizId = host.quizId;
                // A finished session sends nothing, so the callback never runs for this call.
                if (!service.finished) {
                    String path = "/quiz/" + quizId + "/result?skey=" + skey;
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(service.baseUrl + path);
                    requestBuilder.headers(service.headers);
                    requestBuilder.get();
                    // Tags the request with the quiz notification type.
                    requestBuilder.tag(ChatNotification.NotificationType.NOTIFICATION_QUIZ);
                    Request request = requestBuilder.build();
                    if (AppController.DEBUG) {
                        Log.d("QUIZLOG", request.toString());
                    }
                    service.httpClient.newCall(request).enqueue(callback);
                }

                // Set even when the finished session skipped the request, so only a missing skey
                // leads back to the quiz view.
                callbackExecuted = true;
            }
            if (!callbackExecuted) {
                try {
                    if (listener != null) {
                        listener.showMessage("quiz_view");
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
