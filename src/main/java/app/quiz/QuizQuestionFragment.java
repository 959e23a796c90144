/*
 * Shows one PollQuestion, looked up by the questionId argument, in one of two modes chosen by
 * question.answered. Unanswered questions get a countdown driven by timerTask on the fragment's
 * Handler, a colour-shifting progress background, one button per answer and a notification; the
 * first tap sends that option through dataSource and locks all buttons, and running out of time
 * locks them and removes the fragment three seconds later. Answered questions instead list each
 * answer with its percent bar and a total people count. The inherited listener and dataSource are
 * nulled on detach.
 */
package app.quiz;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.util.Logger2;
import tv.ip.mano.R;
import app.util.MessageActions;

public class QuizQuestionFragment extends InteractionFragment {
    /**
     * Filled in answer order in onCreateView; a clicked button's Integer tag indexes this list.
     */
    public List<Button> answerButtons = new ArrayList<>();
    public LinearLayout answerView;
    /**
     * Guards against a second submission; set on the first click and never reset.
     */
    public boolean answerSent = false;
    /**
     * Overwritten from question.durationMs when the countdown starts, and also used as the colour
     * animation length.
     */
    public int durationMs = 10000;
    public Handler handler = new Handler();
    public TextView questionText;
    public PollQuestion question = null;
    public TextView resultLabel;
    /**
     * Wall-clock start of the countdown; timerTask measures elapsed time from it rather than
     * counting ticks, so late ticks do not slow the clock.
     */
    public long startTime = 0;
    public TextView timeOverLabel;
    public TextView timerText;
    public ProgressBar timerProgress;
    public View timerProgressBg;
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Drops any queued copy of this task so only one tick chain runs at a time.
            QuizQuestionFragment.this.handler.removeCallbacks(QuizQuestionFragment.this.timerTask);
            int deltaT = (int) (System.currentTimeMillis() - QuizQuestionFragment.this.startTime);
            // Example with durationMs 10000 and 2500 ms elapsed: remainingMs 7500, progressMs
            // 2500, s = 2500 / 100 = 25, and the label shows 7500 / 1000 + 1 = 8; the digit
            // becomes visible only in the last 3000 ms.
            int remainingMs = QuizQuestionFragment.this.durationMs - deltaT;
            int progressMs = QuizQuestionFragment.this.durationMs - remainingMs;
            int s = progressMs / (QuizQuestionFragment.this.durationMs / 100);
            if (QuizQuestionFragment.this.timerText != null) {
                QuizQuestionFragment.this.timerText.setText(String.valueOf((remainingMs / 1000) + 1));
                if (remainingMs <= 3000) {
                    QuizQuestionFragment.this.timerText.setVisibility(View.VISIBLE);
                }
            }
            if (QuizQuestionFragment.this.timerProgress != null) {
                QuizQuestionFragment.this.timerProgress.setProgress(s);
            }

            // Reschedules itself every 50 ms; once remainingMs reaches 0 or below, the chain stops
            // here.
            if (remainingMs > 0) {
                QuizQuestionFragment.this.handler.postDelayed(this, 50);
                return;
            }
            // Time-up path: hide the timer, show the time-over label, lock the buttons and remove
            // the fragment three seconds later.
            QuizQuestionFragment.this.timerView.setVisibility(View.GONE);
            QuizQuestionFragment.this.timeOverLabel.setVisibility(View.VISIBLE);
            QuizQuestionFragment.this.disableAnswerButtons();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // listener is nulled in onDetach, so this call may throw if the fragment was
                    // detached in the meantime; the exception is ignored.
                    try {
                        QuizQuestionFragment.this.listener.removeFragment("poll_view");
                    } catch (Exception e) {
                    }
                }
            }, 3000);
        }
    };

    public View timerView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getInt returns 0 when the key is absent, and a missing Bundle leaves question null.
        Bundle args = getArguments();
        if (args != null) {
            int questionId = args.getInt("questionId");
            this.question = this.dataSource.getQuestion(questionId);
        }
        // With no question there is nothing to show, so the fragment asks to be removed right
        // away.
        if (this.question == null) {
            try {
                this.listener.removeFragment("poll_view");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_quiz_question, container, false);
        View lifeCountView = result.findViewById(R.id.life_count_view);
        TextView peopleCount = result.findViewById(R.id.people_count_txt);
        TextView questionNumber = result.findViewById(R.id.question_number);
        View peopleCountView = result.findViewById(R.id.people_count_view);
        View questionNumberView = result.findViewById(R.id.question_number_view);
        // The question number, lives and people count start hidden and are shown only when there
        // is data for them.
        questionNumberView.setVisibility(View.GONE);
        lifeCountView.setVisibility(View.GONE);
        peopleCountView.setVisibility(View.GONE);
        this.questionText = result.findViewById(R.id.question_txt);
        this.answerView = result.findViewById(R.id.answer_view);
        this.timeOverLabel = result.findViewById(R.id.time_over_label);
        this.resultLabel = result.findViewById(R.id.result_label);
        this.timerView = result.findViewById(R.id.timer_view);
        this.timerProgress = result.findViewById(R.id.timer_progress);
        this.timerProgressBg = result.findViewById(R.id.timer_progress_bg);
        this.timerText = result.findViewById(R.id.timer_txt);
        this.timerText.setVisibility(View.GONE);

        if (this.question != null) {
            if (this.question.number > 0) {
                questionNumber.setText(String.valueOf(this.question.number));
                questionNumberView.setVisibility(View.VISIBLE);
                if (this.question.number <= 1) {
                    peopleCountView.setVisibility(View.GONE);
                }
            }
            this.questionText.setText(this.question.text);
            Context context = getContext();
            if (context != null) {
                // The answered flag picks the mode: false builds the live countdown, true builds
                // the results list.
                if (!this.question.answered) {
                    this.durationMs = this.question.durationMs;
                    this.timerText.setText(String.valueOf((this.durationMs / 1000) + 1));
                    this.timerProgress.setProgress(0);
                    this.startTime = System.currentTimeMillis();
                    // Posting instead of running the task puts the first tick on the handler's
                    // queue, after this view has been returned.
                    this.handler.post(this.timerTask);
                    this.timerView.setVisibility(View.VISIBLE);
                    try {
                        PowerManager pm = (PowerManager) this.getActivity().getSystemService(Context.POWER_SERVICE);
                        // the color animation is skipped while power save mode is on
                        boolean animationsEnabled = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm.isPowerSaveMode()) {
                            animationsEnabled = false;
                        }
                        if (animationsEnabled) {
                            // Interpolates across the three ARGB colours over the whole question
                            // duration and tints timerProgressBg's background on every frame.
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                                    0xFF1CCA86, 0xFFFF7E0A, 0xFFF95353);
                            colorAnimation.setDuration(this.durationMs);
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    if (QuizQuestionFragment.this.timerProgressBg != null) {
                                        try {
                                            QuizQuestionFragment.this
                                                    .timerProgressBg
                                                    .getBackground()
                                                    .setColorFilter(
                                                            (Integer) animator.getAnimatedValue(), PorterDuff.Mode.SRC_IN
                                                    );
                                        } catch (Exception e) {
                                            Logger2.logException(e);
                                        }
                                    }
                                }
                            });
                            colorAnimation.start();
                        }
                    } catch (Exception e2) {
                        Logger2.logException(e2);
                    }
                    // Buttons are rebuilt from question.answers in order, so a button's list
                    // position matches its answer's position.
                    this.answerButtons.clear();
                    for (PollQuestion.PollAnswer answer : this.question.answers) {
                        Button button = MessageActions.createAnswerButton(context, answer.answerId, answer.text);
                        this.answerButtons.add(button);
                    }

                    for (Button button : this.answerButtons) {
                        this.answerView.addView(button);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag is read as an Integer and used both as the index into
                                // answerButtons and as the option value sent for this question.
                                int position = ((Integer) v.getTag()).intValue();
                                // Only the first click counts: it marks that button, locks all
                                // buttons and sends once with a callback that only logs.
                                if (!QuizQuestionFragment.this.answerSent) {
                                    QuizQuestionFragment.this.answerButtons.get(position).setSelected(true);
                                    QuizQuestionFragment.this.answerSent = true;
                                    QuizQuestionFragment.this.disableAnswerButtons();
                                    QuizAnswerCallback callback = new QuizAnswerCallback(QuizQuestionFragment.this);
                                    QuizQuestionFragment.this.dataSource.sendAnswer(QuizQuestionFragment.this.question.id, position, callback);
                                }
                            }
                        });
                    }
                    this.dataSource.showNotification(
                            new WeakReference<>(this.getContext()),
                            this.getString(R.string.quiz_notification_question_title),
                            this.question.text
                    );
                } else {
                    // Example: answer counts 3 and 5 give a people count of 8, while each row
                    // shows its own percent.
                    int totalCount = 0;
                    for (PollQuestion.PollAnswer answer : this.question.answers) {
                        totalCount = totalCount + answer.count;
                        addResponse(this.answerView, answer.text, context, String.valueOf(answer.count), answer.percent);
                    }

                    peopleCount.setText(String.valueOf(totalCount));
                    peopleCountView.setVisibility(View.VISIBLE);
                    this.resultLabel.setVisibility(View.VISIBLE);

                    this.dataSource.showNotification(
                            new WeakReference<>(this.getContext()),
                            this.getString(R.string.quiz_notification_question_result_title),
                            this.question.text
                    );
                }
            }

        }

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        this.dataSource = null;
        this.handler.removeCallbacks(this.timerTask);
    }

    /**
     * Stores the id in the arguments Bundle, which onCreate reads back and which the framework
     * keeps when it recreates the fragment.
     */
    public static QuizQuestionFragment newInstance(int questionId) {
        QuizQuestionFragment result = new QuizQuestionFragment();
        Bundle args = new Bundle();
        args.putInt("questionId", questionId);
        result.setArguments(args);
        return result;
    }

    /**
     * Inflates one result row with 16 dp side margins and 8 dp top and bottom margins in pixels;
     * at density 2.0 that is 32 px and 16 px.
     */
    private void addResponse(LinearLayout container, String title, Context context, String count, int progress) {
        View response = View.inflate(context, R.layout.quiz_response, null);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (density * 16.0f);
        params.rightMargin = (int) (density * 16.0f);
        params.topMargin = (int) (density * 8.0f);
        params.bottomMargin = (int) (density * 8.0f);
        response.setLayoutParams(params);
        TextView answerTxt = (TextView) response.findViewById(R.id.answer_txt);
        TextView countTxt = (TextView) response.findViewById(R.id.count_txt);
        ProgressBar progressBar = (ProgressBar) response.findViewById(R.id.progress);
        answerTxt.setText(title);
        countTxt.setText(String.valueOf(progress) + "%");
        // For percents from 0 to 100 the bar fills from 20 to 100, so even 0 shows a stub: 50
        // gives 50 * 0.8 + 20 = 60.
        progressBar.setProgress((int) (((double) progress) * 0.8d + 20.0d));
        progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.quiz_response_percent_grey_background));
        container.addView(response);
    }

    /**
     * Called after an answer and at time-up; the buttons stay visible but ignore taps.
     */
    public final void disableAnswerButtons() {
        for (Button answerButton : this.answerButtons) {
            answerButton.setEnabled(false);
        }
    }
}
