/*
 * Renders one quiz question in one of two modes, chosen by question.showingResult. In answer mode
 * it lays out one button per option and runs a wall-clock countdown through timerTick with a color
 * animation on the timer background. It sends at most one answer through host.sendAnswer, and when
 * time runs out it disables the buttons and returns to the quiz view. In result mode it decides
 * from the stored or pending answer whether the player was right, wrong, unanswered or
 * unconfirmed, updates host.playing and host.state, schedules ShowEliminatedRunnable on
 * elimination, and draws a vote bar per option. Both modes post a notification through the host.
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

import androidx.core.content.ContextCompat;

import app.util.Logger2;
import app.util.MessageActions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.ip.mano.R;

public class QuizQuestionFragment2 extends PollFragment {

    public LinearLayout answerContainer;
    public TextView questionText;
    public TextView timeOverLabel;
    public TextView correctLabel;
    public TextView incorrectLabel;
    public TextView notAnsweredLabel;
    public TextView eliminatedLabel;
    public TextView noInternetLabel;
    public View noInternetView;
    public Button noInternetCloseButton;
    public ProgressBar timerProgress;
    public TextView timerText;
    public View timerProgressBg;
    public View timerView;

    /**
     * Default timer length; answer mode replaces it with question.timeoutMillis floored at 9000
     * ms.
     */
    public int timeoutMillis = 9000;
    public long startTime = 0;

    public QuizQuestion question = null;
    public List<Button> answerButtons = new ArrayList<>();

    /**
     * Set on the first answer tap so later taps send nothing more.
     */
    public boolean answered = false;

    /**
     * Packs the id into arguments so onCreate can resolve the question from the host, also when
     * the fragment is recreated from its arguments.
     */
    public static QuizQuestionFragment2 newInstance(int questionId) {
        QuizQuestionFragment2 f = new QuizQuestionFragment2();

        Bundle args = new Bundle();
        args.putInt("questionId", questionId);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();

        if (b != null) {
            // A missing key reads as 0.
            int questionId = b.getInt("questionId");
            question = host.getQuestion(questionId);
        }

        // Without a question the listener is asked for the quiz view; onCreateView then skips
        // every question-dependent part.
        if (question == null) {
            try {
                listener.showMessage("quiz_view");
            } catch (Exception e) {}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_quiz_question, container, false);
        final Context ctx = getContext();

        TextView lifeCountText = ((TextView) v.findViewById(R.id.life_count_txt));
        TextView peopleCountText = ((TextView) v.findViewById(R.id.people_count_txt));
        TextView questionNumberText = ((TextView) v.findViewById(R.id.question_number));

        View lifeCountView = v.findViewById(R.id.life_count_view);
        View peopleCountView = v.findViewById(R.id.people_count_view);
        View questionNumberView = v.findViewById(R.id.question_number_view);

        // Hidden by default; shown below only for a positive question number.
        questionNumberView.setVisibility(View.GONE);

        if (host.lifes > 0) {
            lifeCountText.setText(String.valueOf(host.lifes));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }

        peopleCountText.setText(String.valueOf(host.players));

        questionText = ((TextView) v.findViewById(R.id.question_txt));
        answerContainer = (LinearLayout) v.findViewById(R.id.answer_view);

        timeOverLabel = ((TextView) v.findViewById(R.id.time_over_label));
        correctLabel = ((TextView) v.findViewById(R.id.correct_label));
        incorrectLabel = ((TextView) v.findViewById(R.id.incorrect_label));
        notAnsweredLabel = ((TextView) v.findViewById(R.id.not_answered_label));
        eliminatedLabel = ((TextView) v.findViewById(R.id.eliminated_label));
        noInternetLabel = ((TextView) v.findViewById(R.id.no_internet_label));
        noInternetView = v.findViewById(R.id.no_internet_view);
        noInternetCloseButton = (Button) v.findViewById(R.id.btn_no_internet_close);

        noInternetCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noInternetView.setVisibility(View.GONE);
            }
        });

        timerView = v.findViewById(R.id.timer_view);
        timerProgress = (ProgressBar) v.findViewById(R.id.timer_progress);
        timerProgressBg = v.findViewById(R.id.timer_progress_bg);
        timerText = (TextView) v.findViewById(R.id.timer_txt);

        // The seconds text stays hidden until the last three seconds of the countdown.
        timerText.setVisibility(View.GONE);

        TextView eliminatedText = (TextView) v.findViewById(R.id.eliminated_txt);

        try {
            int questionCount = 0;

            if (host.questions != null) {
                questionCount = host.questions.size();
            }

            // While playing with at most one question received, the player count is hidden;
            // question number 1 hides it again below.
            if (host.playing && questionCount <= 1) {
                peopleCountView.setVisibility(View.GONE);
            }
        } catch (Exception e) {}

        if (question != null) {
            if (question.questionNumber > 0) {
                questionNumberText.setText(String.valueOf(question.questionNumber));
                questionNumberView.setVisibility(View.VISIBLE);
                if (question.questionNumber <= 1) {
                    peopleCountView.setVisibility(View.GONE);
                }
            }

            questionText.setText(question.text);

            // Players no longer in the game see the eliminated notice in both modes.
            if (!host.playing) {
                eliminatedText.setVisibility(View.VISIBLE);
            }

            // Without a context nothing beyond the text, number and eliminated notice is drawn.
            if (ctx != null) {
                if (question.showingResult) {
                    if (host.playing) {
                        final boolean hasAnswer;

                        // An answer counts when the host's stored question has a selection, or
                        // when the host's pending answer belongs to this question.
                        if (host.getQuestion(question.questionId).selectedAnswer >= 0) {
                            hasAnswer = true;
                        } else {
                            hasAnswer = host.pendingAnswer != null && host.pendingAnswer.questionId == question.questionId;
                        }

                        // With an answer, no selection recorded on this question object shows the
                        // no-internet notice and ends play; a match with correctAnswer keeps the
                        // player in; any other selection eliminates.
                        if (hasAnswer) {
                            if (question.selectedAnswer < 0) {
                                noInternetView.setVisibility(View.VISIBLE);
                                noInternetLabel.setVisibility(View.VISIBLE);
                                host.playing = false;
                            } else if (question.selectedAnswer == question.correctAnswer) {
                                correctLabel.setVisibility(View.VISIBLE);
                            } else {
                                incorrectLabel.setVisibility(View.VISIBLE);
                                // Elimination marks the host as out and in the eliminated screen
                                // state, then after 5 seconds ShowEliminatedRunnable swaps in
                                // QuizEliminatedFragment; onDestroyView does not cancel that post.
                                host.playing = false;
                                host.state = QuizController.QuizState.IN_ELIMINATED_SCREEN;
                                new Handler().postDelayed(new ShowEliminatedRunnable(this), 5000);
                            }
                        } else {
                            // No answer at all eliminates the same way as a wrong one.
                            notAnsweredLabel.setVisibility(View.VISIBLE);
                            host.playing = false;
                            host.state = QuizController.QuizState.IN_ELIMINATED_SCREEN;
                            new Handler().postDelayed(new ShowEliminatedRunnable(this), 5000);
                        }
                    } else {
                        eliminatedLabel.setVisibility(View.VISIBLE);
                    }

                    for (QuizQuestion.Option option : question.options) {
                        final int selectedAnswer;

                        // The option to highlight is the stored selection, else the pending answer
                        // for this question, else -1, which matches no option id unless an option
                        // uses -1.
                        if (host.getQuestion(question.questionId).selectedAnswer >= 0) {
                            selectedAnswer = host.getQuestion(question.questionId).selectedAnswer;
                        } else if (host.pendingAnswer != null && host.pendingAnswer.questionId == question.questionId) {
                            selectedAnswer = host.pendingAnswer.answerId;
                        } else {
                            selectedAnswer = -1;
                        }

                        View v2 = View.inflate(ctx, R.layout.quiz_response, null);
                        // Margins are 16 dp sideways and 8 dp vertically, converted to pixels: at
                        // density 2.0 that is 32 and 16 px.
                        float scale = ctx.getResources().getDisplayMetrics().density;
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int marginDp = (int) (16 * scale);
                        int margin2Dp = (int) (8 * scale);
                        params2.setMargins(marginDp, margin2Dp, marginDp, margin2Dp);
                        v2.setLayoutParams(params2);
                        TextView answerTxt = (TextView) v2.findViewById(R.id.answer_txt);
                        TextView countTxt = (TextView) v2.findViewById(R.id.count_txt);
                        ProgressBar progress = (ProgressBar) v2.findViewById(R.id.progress);

                        answerTxt.setText(option.text);
                        countTxt.setText(String.valueOf(option.votes));
                        // Maps percent onto a bar that never starts empty: 0 gives 20, 50 gives
                        // 60, 100 gives 100.
                        progress.setProgress((int) (option.percent * 0.8 + 20.0));

                        boolean isCorrect = option.correct;
                        boolean isSelected = option.optionId == selectedAnswer;
                        // Grey by default, green for the correct option, red only for a selected
                        // wrong one; a selected correct option stays green.
                        int background = R.drawable.quiz_response_percent_grey_background;

                        if (isCorrect) {
                            background = R.drawable.quiz_response_percent_green_background;
                        }

                        if (isSelected && !isCorrect) {
                            background = R.drawable.quiz_response_percent_red_background;
                        }

                        progress.setProgressDrawable(ContextCompat.getDrawable(ctx, background));

                        answerContainer.addView(v2);
                    }

                    // getContext is wrapped in a WeakReference before it reaches the host.
                    host.showNotification(
                            new WeakReference<>(getContext()),
                            getString(R.string.quiz_notification_question_result_title),
                            question.text
                    );
                } else {
                    // The answer window is at least 9 seconds: a question timeout of 5000 becomes
                    // 9000, which shows 10 at the start.
                    timeoutMillis = Math.max(question.timeoutMillis, 9000);
                    timerText.setText(String.valueOf(timeoutMillis / 1000 + 1));
                    timerProgress.setProgress(0);
                    // The window is measured from when this view is built.
                    startTime = System.currentTimeMillis();
                    handler.post(timerTick);
                    timerView.setVisibility(View.VISIBLE);

                    try {
                        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                        // isPowerSaveMode exists from Lollipop on, so older devices always
                        // animate; newer ones skip the color animation in power save mode.
                        boolean animatedBar = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !powerManager.isPowerSaveMode();

                        if (animatedBar) {
                            // Color moves from green through orange to red over the whole answer
                            // window; each frame tints the timer background with SRC_IN, and
                            // failures are only logged.
                            ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), 0xFF1CCA86, 0xFFFF7E0A, 0xFFF95353);
                            animation.setDuration(timeoutMillis);

                            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    if (timerProgressBg != null) {
                                        try {
                                            timerProgressBg.getBackground().setColorFilter(
                                                    (int)animator.getAnimatedValue(),
                                                    PorterDuff.Mode.SRC_IN
                                            );
                                        } catch (Exception e) {
                                            Logger2.d(e);
                                        }
                                    }
                                }
                            });

                            animation.start();
                        }
                    } catch (Exception e) {
                        Logger2.d(e);
                    }

                    // Cleared before refilling so a second onCreateView does not keep buttons from
                    // a destroyed view.
                    answerButtons.clear();

                    for (QuizQuestion.Option option : question.options) {
                        Button answerButton = MessageActions.createAnswerButton(
                                ctx,
                                option.optionId,
                                option.text
                        );

                        answerButtons.add(answerButton);
                    }

                    for (Button answerButton : answerButtons) {
                        answerContainer.addView(answerButton);

                        // Only active players get click handlers; others see disabled buttons.
                        if (host.playing) {
                            answerButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The view tag is unboxed as an int and used both as the
                                    // position in answerButtons and as the answer sent, so it must
                                    // be an Integer within the list's range.
                                    int index = (int) view.getTag();

                                    // Selection is marked and all buttons disabled before sending,
                                    // so a second tap cannot reach sendAnswer even before the
                                    // response arrives.
                                    if (!answered) {
                                        answerButtons.get(index).setSelected(true);
                                        answered = true;
                                        disableAnswerButtons();
                                        host.sendAnswer(question.questionId, index, new SendAnswerCallback(QuizQuestionFragment2.this));
                                    }
                                }
                            });
                        } else {
                            answerButton.setEnabled(false);
                        }
                    }

                    // Posted once the answer buttons are in place.
                    host.showNotification(
                            new WeakReference<>(getContext()),
                            getString(R.string.quiz_notification_question_title),
                            question.text
                    );
                }
            }
        }

        return v;
    }

    /**
     * Called on the first answer and when time runs out.
     */
    public final void disableAnswerButtons() {
        for (Button bt : answerButtons) {
            bt.setEnabled(false);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; timerTick runs there.
     */
    public Handler handler = new Handler();

    public Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Drops other queued copies so only one tick stays scheduled.
            handler.removeCallbacks(timerTick);

            long millisDiff = System.currentTimeMillis() - startTime;
            int remainingMillis = (int) (timeoutMillis - millisDiff);
            // Elapsed share of the timeout in percent: with 9000 ms and 4500 ms elapsed, progress
            // is 4500 / 90 = 50; timeoutMillis is at least 9000 here, so the divisor is never
            // zero.
            int progressInt = (timeoutMillis - remainingMillis) / (timeoutMillis / 100);

            if (timerText != null) {
                timerText.setText(String.valueOf(remainingMillis / 1000 + 1));

                // At 2500 ms left the text reads 2500 / 1000 + 1 = 3 and becomes visible; exactly
                // 3000 ms would read 4.
                if (remainingMillis <= 3000) {
                    timerText.setVisibility(View.VISIBLE);
                }
            }

            if (timerProgress != null) {
                timerProgress.setProgress(progressInt);
            }

            if (remainingMillis > 0) {
                // Ticks every 50 ms while time remains.
                handler.postDelayed(this, 50);
            } else {
                // Time over: hide the timer, show the label and lock the buttons, then return to
                // the quiz view after 3 seconds through a separate handler whose post
                // onDestroyView does not cancel; listener failures are swallowed.
                timerView.setVisibility(View.GONE);
                timeOverLabel.setVisibility(View.VISIBLE);
                disableAnswerButtons();

                Handler handler = new Handler();

                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            listener.showMessage("quiz_view");
                        } catch (Exception e) {}
                    }
                };

                handler.postDelayed(r, 3000);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the countdown is stopped here; the color animation and the delayed posts keep their
        // own schedules.
        handler.removeCallbacks(timerTick);
    }
}
