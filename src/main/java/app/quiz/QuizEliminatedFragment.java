/*
 * Shows the screen a player sees after elimination: life and player counts, the own avatar, and at
 * most one of three panels chosen from the host's life state. When a life may be spent, the
 * timerTick runnable on handler runs a countdown of at least five seconds. The use-life button
 * sends a request whose UseLifeCallback updates the host and returns to the quiz view. When the
 * countdown ends, the button is swapped for its locked view. Players without lives who are logged
 * in get an invite panel that builds a share intent, and onDestroyView stops the countdown.
 */
package app.quiz;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import app.call.audio.AppController;

import java.util.ArrayList;
import java.util.List;

import tv.ip.mano.R;

public class QuizEliminatedFragment extends PollFragment {

    public static final int DEFAULT_ID = 0;

    public List<Button> answerButtons = new ArrayList<>();

    public ProgressBar timerProgress;
    public TextView timerText;

    public QuizQuestion question = null;

    /**
     * Default countdown length; onCreateView replaces it with host.lifesTimeout floored at 5000
     * ms.
     */
    public int timeoutMillis = 10000;
    /**
     * Wall-clock start of the countdown; timerTick measures elapsed time against it instead of
     * counting ticks, so late posts do not slow the displayed timer.
     */
    public long startTime = 0;

    public Button useLiveButton;

    public View useLiveView;
    public View useLiveLockedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();

        if (b != null) {
            // A missing key reads as 0 from Bundle.getInt and is looked up like any other id.
            int questionId = b.getInt("questionId");
            question = host.getQuestion(questionId);
        }

        // Without a question the listener is asked for the quiz view, with exceptions swallowed;
        // if onCreateView runs anyway, a null question falls to the branch without a use-life
        // offer.
        if (question == null) {
            try {
                listener.showMessage("quiz_view");
            } catch (Exception e) {}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_quiz_eliminated, container, false);

        TextView lifeCountText = ((TextView) v.findViewById(R.id.life_count_txt));
        TextView peopleCountText = ((TextView) v.findViewById(R.id.people_count_txt));

        View lifeCountView = v.findViewById(R.id.life_count_view);
        View peopleCountView = v.findViewById(R.id.people_count_view);

        if (host.lifes > 0) {
            lifeCountText.setText(String.valueOf(host.lifes));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }

        peopleCountText.setText(String.valueOf(host.players));

        try {
            int questionCount = 0;

            if (host.questions != null) {
                questionCount = host.questions.size();
            }

            // While still playing with at most one question received, the player count is hidden.
            if (host.playing && questionCount <= 1) {
                peopleCountView.setVisibility(View.GONE);
            }
        } catch (Exception e) {}

        View inviteFriendsView = v.findViewById(R.id.invite_friends_view);
        View useLivesView = v.findViewById(R.id.use_lives_view);
        View emptyView = v.findViewById(R.id.empty_view);
        TextView eliminatedNotUseLifeText = ((TextView) v.findViewById(R.id.txt_eliminated_not_use_life));

        ((Button) v.findViewById(R.id.keep_watching)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showMessage("quiz_view");
            }
        });

        ((Button) v.findViewById(R.id.btn_invite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Resources res = getResources();
                String notificationTag = host.notificationTag;

                // Falls back to the app-wide default tag; if AppController.instance cannot supply
                // it, the exception ends the click without sharing.
                if (notificationTag == null) {
                    try {
                        notificationTag = AppController.instance.defaultNotificationTag;
                    } catch (Exception e) {
                        return;
                    }
                }

                // The share link is the channel URL string with the tag appended.
                String quizLink = getString(R.string.channel_url) + notificationTag;

                // Format arguments go in this order: own nick, server user name, app name, tag,
                // link; the invite string must expect five values in that order.
                String message = String.format(res.getString(R.string.invite_to_quiz_msg),
                        AppController.instance.getOwnNick(),
                        AppController.instance.settings.serverInfo.userName,
                        getResources().getString(R.string.app_name),
                        notificationTag, quizLink);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_title)));
            }
        });


        SimpleDraweeView avatarView = v.findViewById(R.id.avatar);

        avatarView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(AppController.instance.getOwnNick())));

        timerProgress = (ProgressBar) v.findViewById(R.id.timer_progress);
        timerText = (TextView) v.findViewById(R.id.timer_txt);
        useLiveView = v.findViewById(R.id.use_live_btn_view);
        useLiveLockedView = v.findViewById(R.id.use_live_btn_view_locked);
        useLiveButton = (Button) v.findViewById(R.id.use_live_btn);

        // The countdown is never shorter than five seconds: a lifesTimeout of 3000 gives 5000.
        timeoutMillis = Math.max(host.lifesTimeout, 5000);

        // Whole seconds plus one: 5000 ms shows 6, 10000 ms shows 11.
        timerText.setText(String.valueOf(timeoutMillis / 1000 + 1));
        // All three panels start hidden so the branch below reveals at most one.
        useLivesView.setVisibility(View.GONE);
        inviteFriendsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Offering a life needs a life left, a known question that allows lives, and no life
        // already used.
        if (host.lifes > 0 && question != null && question.lifeUsable && !host.usedLifes) {
            useLivesView.setVisibility(View.VISIBLE);
            timerProgress.setProgress(0);

            startTime = System.currentTimeMillis();
            // Starts the countdown at once; each tick reposts itself.
            handler.post(timerTick);

            useLiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    useLive();
                }
            });
        } else {

            // With lives left but none usable here, the message says why; if neither case matches,
            // the text keeps its layout default.
            if (host.lifes > 0) {
                if (question != null && !question.lifeUsable) {
                    eliminatedNotUseLifeText.setText(R.string.quiz_life_not_allowed_message);
                } else if (host.usedLifes) {
                    eliminatedNotUseLifeText.setText(R.string.quiz_life_already_used_message);
                }

                emptyView.setVisibility(View.VISIBLE);
            } else {
                // Players without lives see the invite panel only when logged in; otherwise no
                // panel is shown.
                if (AppController.instance.isLoggedIn()) {
                    inviteFriendsView.setVisibility(View.VISIBLE);
                }
            }
        }

        return v;
    }

    private void useLive() {

        Log.d("QUIZLOG", "useLive");

        // usedLifes is set by UseLifeCallback on success, so after a granted life this returns
        // without a request.
        if (host.usedLifes) {
            return;
        }

        UseLifeCallback useLiveCallback = new UseLifeCallback(QuizEliminatedFragment.this);

        Log.d("QUIZLOG", "useLive");

        // The response is handled by UseLifeCallback, which changes host state and navigates.
        host.session.useLife(host.skey, useLiveCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pending ticks so the countdown no longer touches this fragment's views once they
        // are torn down.
        handler.removeCallbacks(timerTick);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; timerTick runs there.
     */
    public Handler handler = new Handler();

    public Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Clears any other queued copy so only one tick stays scheduled even if the runnable
            // was posted twice.
            handler.removeCallbacks(timerTick);

            long millisDiff = System.currentTimeMillis() - startTime;
            int remainingMillis = (int) (timeoutMillis - millisDiff);
            // Elapsed share of the timeout in percent: with 10000 ms and 2500 ms elapsed,
            // remaining is 7500 and progress is 2500 / 100 = 25; timeoutMillis is at least 5000,
            // so the divisor is at least 50, and progress passes 100 on the final tick.
            int progressInt = (timeoutMillis - remainingMillis) / (timeoutMillis / 100);

            if (timerText != null) {
                // Integer division truncates toward zero, so a slightly negative remainder such as
                // -40 still shows 1.
                timerText.setText(String.valueOf(remainingMillis / 1000 + 1));
            }

            if (timerProgress != null) {
                timerProgress.setProgress(progressInt);
            }

            // Ticks every 100 ms while time remains; afterwards the use-life button is replaced by
            // its locked view and no tick is rescheduled.
            if (remainingMillis > 0) {
                handler.postDelayed(this, 100);
            } else {
                useLiveView.setVisibility(View.GONE);
                useLiveLockedView.setVisibility(View.VISIBLE);
            }
        }
    };
}
