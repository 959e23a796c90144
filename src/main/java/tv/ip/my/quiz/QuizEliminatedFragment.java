/*
 * Shows the screen a player sees after being knocked out of a quiz question: their avatar, life
 * and player counts, and one of three panels chosen from the controller's life state. When a life
 * may be spent, a countdown runnable posted on a Handler redraws a progress bar and a seconds
 * label every 100 ms until the controller's lives timeout runs out, then swaps the use-life button
 * for a locked one. Tapping the button calls useLive, which asks the controller to spend a life
 * and, on success, puts the player back in play and closes the quiz view. The other panels offer
 * to keep watching or to share an invite text through the system chooser.
 */
package tv.ip.my.quiz;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

public class QuizEliminatedFragment extends QuizBaseFragment {

    private ImageButton btnClose;
    private QuizQuestion question = null;
    private int type;
    private int questionId = 0;
    private String dataReceived;

    // use lives
    private Button useLiveBtn;
    private ProgressBar timerProgress;
    private TextView timerTxt;
    private View useLiveView;
    private View useLiveLockedView;

    private Handler timerHandler;
    private Runnable timerRunnable;
    private final int timerTicksMs = 100;
    /**
     * Countdown length in milliseconds; the constructor's 10000 is replaced in onCreateView by
     * controller.getLifesTimeout() before the timer starts.
     */
    private int totalTimeMs;
    /**
     * Wall-clock start of the countdown. Each tick measures elapsed time from this value rather
     * than counting ticks, so a late tick doesn't skew the display.
     */
    private long initialTime = 0;
    private List<Button> answerButtons = new ArrayList<>();
    private boolean answered = false;

    @SuppressWarnings("unused")
    public static QuizEliminatedFragment newInstance(int questionId) {
        QuizEliminatedFragment fragment = new QuizEliminatedFragment();

        Bundle args = new Bundle();
        args.putInt("questionId", questionId);

        fragment.setArguments(args);

        return fragment;
    }

    public QuizEliminatedFragment() {
        totalTimeMs = 10000;
        type = 1;

        timerHandler = new Handler();

        timerRunnable = new Runnable() {

            @Override
            public void run() {

                // Clearing pending posts first keeps at most one tick queued, even if the runnable
                // was posted more than once.
                timerHandler.removeCallbacks(timerRunnable);

                long currentTime = System.currentTimeMillis();
                long diff = currentTime - initialTime;

                // With totalTimeMs 10000 and 2500 ms elapsed, timeLeft is 7500 and percent is 2500
                // / 100 = 25. The label reads 7500 / 1000 + 1 = 8, and the +1 keeps it at 1 rather
                // than 0 during the last second.
                int timeLeft = (int) (totalTimeMs - diff);
                int elapsedTime = totalTimeMs - timeLeft;
                int percent = elapsedTime / (totalTimeMs / 100);

                if (timerTxt != null) {
                    timerTxt.setText(String.valueOf((timeLeft / 1000) + 1));
                }

                if (timerProgress != null) {
                    timerProgress.setProgress(percent);
                }

                // Reposting stops once time is up, so the locked view is the final state and the
                // use-life button can't be reached again.
                if (timeLeft <= 0) {
                    useLiveView.setVisibility(View.GONE);
                    useLiveLockedView.setVisibility(View.VISIBLE);
                } else {
                    timerHandler.postDelayed(this, timerTicksMs);
                }

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt yields 0 when the key is absent.
            int questionId = getArguments().getInt("questionId");
            question = controller.getQuestion(questionId);
        }

        // Without a question the quiz view is closed at once; any exception from the listener call
        // is swallowed.
        if (question == null) {
            try {
                listener.closeQuizView("quiz_view", true);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_quiz_eliminated, container, false);

        btnClose = (ImageButton) fragmentView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    listener.closeQuizView("quiz_view", false);
                } catch (Exception ignored) {
                }
            }
        });

        final TextView lifeCountTxt = (TextView) fragmentView.findViewById(R.id.life_count_txt);
        final TextView peopleCountTxt = (TextView) fragmentView.findViewById(R.id.people_count_txt);
        final View lifeCountView = fragmentView.findViewById(R.id.life_count_view);

        // A negative life count hides the life badge; zero is still shown.
        if (controller.getLifes() >= 0) {
            lifeCountTxt.setText(String.valueOf(controller.getLifes()));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }

        peopleCountTxt.setText(String.valueOf(controller.getPlayersCount()));

        View inviteFriendsView = fragmentView.findViewById(R.id.invite_friends_view);
        View useLivesView = fragmentView.findViewById(R.id.use_lives_view);
        View emptyView = fragmentView.findViewById(R.id.empty_view);
        TextView txtEliminatedNotUseLife = (TextView) fragmentView.findViewById(R.id.txt_eliminated_not_use_life);

        Button keepWatching = (Button) fragmentView.findViewById(R.id.keep_watching);

        keepWatching.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.closeQuizView("quiz_view", true);
            }
        });

        Button btnInvite = (Button) fragmentView.findViewById(R.id.btn_invite);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteToQuiz();
            }
        });

        SimpleDraweeView avatarView = (SimpleDraweeView)
                fragmentView.findViewById(R.id.avatar);
        avatarView.setImageURI(Uri.parse(AppController.getInstance().getAppSettings()
                .getUserAvatarFullUri(AppController.getInstance().getAppSettings().getUserInfo().getNick())));

        timerProgress = (ProgressBar) fragmentView.findViewById(R.id.timer_progress);
        timerTxt = (TextView) fragmentView.findViewById(R.id.timer_txt);
        useLiveView = fragmentView.findViewById(R.id.use_live_btn_view);
        useLiveLockedView = fragmentView.findViewById(R.id.use_live_btn_view_locked);
        useLiveBtn = (Button) fragmentView.findViewById(R.id.use_live_btn);

        // The label is primed with the same formula the tick uses, so it is right before the first
        // tick runs.
        totalTimeMs = controller.getLifesTimeout();
        timerTxt.setText(String.valueOf((totalTimeMs / 1000) + 1));

        // All three panels start hidden, and exactly one of them is made visible by the branch
        // below.
        useLivesView.setVisibility(View.GONE);
        inviteFriendsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // There are three outcomes. With at least one life, a question that allows it and no life
        // used yet, the use-life panel appears with the countdown. With lives but a blocked or
        // already-used life, the empty panel explains why. With zero or negative lives, the invite
        // panel is shown.
        if (controller.getLifes() > 0) {
            if (question == null || !question.canUseLife()
                    || controller.usedLifes()) {

                // The not-allowed message takes precedence when both conditions hold.
                if (question == null || !question.canUseLife()) {
                    txtEliminatedNotUseLife.setText(R.string.quiz_life_not_allowed_message);
                } else if (controller.usedLifes()) {
                    txtEliminatedNotUseLife.setText(R.string.quiz_life_already_used_message);
                }
                emptyView.setVisibility(View.VISIBLE);
            } else {
                useLivesView.setVisibility(View.VISIBLE);
                timerProgress.setProgress(0);
                // initialTime must be set before posting, since the first tick measures elapsed
                // time from it.
                initialTime = System.currentTimeMillis();
                timerHandler.post(timerRunnable);

                useLiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        useLive();
                    }
                });
            }



        } else {
            inviteFriendsView.setVisibility(View.VISIBLE);
        }

        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the countdown so ticks don't keep touching views after the fragment leaves its
        // activity.
        timerHandler.removeCallbacks(timerRunnable);
    }

    private void inviteToQuiz() {

        Resources resources = getResources();

        final String QUIZ_TYPE = controller.getChannel();

        String shareMessage = getString(R.string.share_transmission_link);

        shareMessage += QUIZ_TYPE;

        // The argument order must match the placeholders in invite_to_quiz_msg: nick, user name,
        // app name, channel, nick again, then the share link ending in the channel.
        String sendMessage = String.format(
                resources.getString(R.string.invite_to_quiz_msg),
                AppController.getInstance().getAppSettings().getUserInfo().getNick(),
                AppController.getInstance().getAppSettings().getUserInfo().getUserName(),
                getResources().getString(R.string.app_name),
                QUIZ_TYPE,
                AppController.getInstance().getAppSettings().getUserInfo().getNick(),
                shareMessage);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, sendMessage);

        startActivity(Intent.createChooser(share, resources.getString(R.string.share_title)));
    }

    public void useLive() {

        Log.d("QUIZLOG", "useLive");

        // Once a life has been used in this quiz, further taps do nothing.
        if (controller.usedLifes()) {
            return;
        }

        controller.useLive(new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType)
                    throws JSONException {
                JSONObject jsonResponse = (JSONObject) response;

                JSONObject responseData = jsonResponse.optJSONObject("body");

                // On success, local state follows the server: one life fewer, the player is back
                // in play, and the single life use is spent. That last flag also makes the guard
                // above block repeat calls.
                controller.decrementLife();
                controller.setPlaying(true);
                controller.setUsedLifes(true);

                // optJSONObject returns null when body is missing or not an object; the try
                // swallows the resulting exception so logging never breaks the flow.
                try {
                    Log.d("QUIZLOG", "useLive response: " + responseData.toString());
                } catch (Exception ignored) {
                }

                listener.closeQuizView("quiz_view", true);
            }

            @Override
            public void onError(@Nullable ResponseError responseError, @Nullable Object response,
                                NotificationParams.NotificationType notificationType) {
                try {
                    // The toast is posted to the UI thread. If getActivity() returns null, nothing
                    // is shown. A null responseError or response throws only in the logging after
                    // the toast is posted, and the try absorbs it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Ocorreu um erro! Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    });

                    Log.e("QUIZLOG", "useLive error: " + responseError.getMessage());
                    Log.e("QUIZLOG", "useLive response: " + response.toString());
                } catch (Exception ignored) {
                }
            }
        });

    }

}
