/*
 * Shows one quiz question in one of two modes, chosen by question.isResult(). In question mode it
 * builds one answer button per answer, runs a countdown ticking every 50 ms, and sends the tapped
 * answer through the controller; when time runs out, the buttons are disabled and the quiz view
 * closes 3 seconds later. In result mode it lists each answer's votes and percentage and marks
 * whether a still-playing player was right; a wrong answer eliminates the player and swaps in
 * QuizEliminatedFragment after 3 seconds. Players no longer in play see the question, but their
 * taps only flash an eliminated label.
 */
package tv.ip.my.quiz;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

public class QuizQuestionFragment extends QuizBaseFragment {

    private ImageButton btnClose;
    private TextView questionTxt;
    private LinearLayout answerView;
    private TextView correctLabel;
    private TextView incorrectLabel;
    private TextView eliminatedLabel;
    private TextView timeOverLabel;
    private ProgressBar timerProgress;
    private TextView timerTxt;
    private View timerView;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private final int timerTicksMs = 50; // 20 fps
    private int totalTimeMs;
    private long initialTime = 0;

    private QuizQuestion question = null;

    /**
     * Buttons in the same order as question.getAnswerList(). sendAnswer indexes this list with the
     * tapped answer's index, so indices are expected to run 0, 1, 2 in list order.
     */
    private List<Button> answerButtons = new ArrayList<>();

    /**
     * Set while an answer is in flight or accepted, so extra taps are ignored; cleared again on a
     * send error.
     */
    private boolean answered = false;

    /**
     * Hides the eliminated label one second after the last tap by a player who is no longer in
     * play.
     */
    private Handler showEliminatedLabelHandler;
    private Runnable showEliminatedLabelRunnable;

    @SuppressWarnings("unused")
    public static QuizQuestionFragment newInstance(int questionId) {
        QuizQuestionFragment fragment = new QuizQuestionFragment();

        Bundle args = new Bundle();
        args.putInt("questionId", questionId);

        fragment.setArguments(args);

        return fragment;
    }

    public QuizQuestionFragment() {
        totalTimeMs = 10000;

        timerHandler = new Handler();

        timerRunnable = new Runnable() {

            @Override
            public void run() {

                // Clearing pending posts first keeps at most one tick queued.
                timerHandler.removeCallbacks(timerRunnable);

                long currentTime = System.currentTimeMillis();
                long diff = currentTime - initialTime;

                // With a 15000 ms question and 6000 ms elapsed, timeLeft is 9000, percent is 6000
                // / 150 = 40, and the label reads 9000 / 1000 + 1 = 10.
                int timeLeft = (int) (totalTimeMs - diff);
                int elapsedTime = totalTimeMs - timeLeft;
                int percent = elapsedTime / (totalTimeMs / 100);

                if (timerTxt != null) {
                    timerTxt.setText(String.valueOf((timeLeft / 1000) + 1));
                }

                if (timerProgress != null) {
                    timerProgress.setProgress(percent);
                }

                // On timeout, the timer is replaced by the time-over label and every answer button
                // is disabled. The quiz view closes 3 seconds later, whether or not an answer was
                // sent.
                if (timeLeft <= 0) {
                    timerView.setVisibility(View.GONE);
                    timeOverLabel.setVisibility(View.VISIBLE);
                    lockAnswer();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.closeQuizView("quiz_view", true);
                            } catch (Exception ignored) {
                            }
                        }
                    }, 3000);
                } else {
                    timerHandler.postDelayed(this, timerTicksMs);
                }

            }
        };

        showEliminatedLabelHandler = new Handler();

        showEliminatedLabelRunnable = new Runnable() {

            @Override
            public void run() {

                try {
                    eliminatedLabel.setVisibility(View.GONE);
                } catch (Exception ignored) {}
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            int questionId = getArguments().getInt("questionId");
            // A missing key yields id 0; an id the controller doesn't know leaves question null,
            // and the view is closed.
            question = controller.getQuestion(questionId);
        }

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

        View fragmentView = inflater.inflate(R.layout.fragment_quiz_question, container, false);

        TextView lifeCountTxt = (TextView) fragmentView.findViewById(R.id.life_count_txt);
        TextView peopleCountTxt = (TextView) fragmentView.findViewById(R.id.people_count_txt);
        View lifeCountView = fragmentView.findViewById(R.id.life_count_view);

        // A negative life count hides the life badge; zero is still shown.
        if (controller.getLifes() >= 0) {
            lifeCountTxt.setText(String.valueOf(controller.getLifes()));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }

        peopleCountTxt.setText(String.valueOf(controller.getPlayersCount()));

        questionTxt = (TextView) fragmentView.findViewById(R.id.question_txt);
        answerView = (LinearLayout) fragmentView.findViewById(R.id.answer_view);
        timeOverLabel = (TextView) fragmentView.findViewById(R.id.time_over_label);
        correctLabel = (TextView) fragmentView.findViewById(R.id.correct_label);
        incorrectLabel = (TextView) fragmentView.findViewById(R.id.incorrect_label);
        eliminatedLabel = (TextView) fragmentView.findViewById(R.id.eliminated_label);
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

        timerView = fragmentView.findViewById(R.id.timer_view);
        timerProgress = (ProgressBar) fragmentView.findViewById(R.id.timer_progress);
        timerTxt = (TextView) fragmentView.findViewById(R.id.timer_txt);

        final TextView eliminatedTxt = (TextView) fragmentView.findViewById(R.id.eliminated_txt);

        if (question != null) {
            questionTxt.setText(question.getText());
            // A player no longer in play still sees the question, with a notice that they are
            // eliminated.
            if (!controller.isPlaying()) {
                eliminatedTxt.setVisibility(View.VISIBLE);
            }

            Context context = getContext();

            // Without a context neither buttons nor result rows can be inflated, so only the
            // question text is shown.
            if (context != null) {
                if (!question.isResult()) {
                    // In question mode the countdown length is the question's own duration,
                    // replacing the 10000 ms default; initialTime is set before the first post
                    // because each tick measures from it.
                    totalTimeMs = question.getDuration();

                    timerTxt.setText(String.valueOf((totalTimeMs / 1000) + 1));
                    timerProgress.setProgress(0);
                    initialTime = System.currentTimeMillis();
                    timerHandler.post(timerRunnable);
                    timerView.setVisibility(View.VISIBLE);

                    // Clearing first keeps the list matched to this view's buttons if onCreateView
                    // runs again.
                    answerButtons.clear();
                    for (QuizQuestion.QuizAnswer answer : question.getAnswerList()) {
                        answerButtons.add(QuizResponseView.createAnswerButton(context, answer.getIndex(), answer.getText()));
                    }

                    for (final Button button : answerButtons) {
                        answerView.addView(button);

                        // Only players still in play get a handler that sends the answer. The
                        // others get one that shows the eliminated label, and removing the pending
                        // hide before reposting restarts the one-second window on each tap.
                        if (controller.isPlaying()) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The tag is the answer index stored by createAnswerButton.
                                    int answerId = (Integer) view.getTag();

                                    sendAnswer(answerId);
                                }
                            });
                        } else {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    eliminatedLabel.setVisibility(View.VISIBLE);
                                    showEliminatedLabelHandler.removeCallbacks(showEliminatedLabelRunnable);
                                    showEliminatedLabelHandler.postDelayed(showEliminatedLabelRunnable, 1000);
                                }
                            });
                        }

                    }

                    controller.showQuestionNotification(new WeakReference<Context>(getContext()),
                            getString(R.string.quiz_notification_question_title),
                            question.getText());
                } else {
                    // In result mode, a correct player sees the correct label. A wrong one is
                    // eliminated in the controller at once, and after 3 seconds the eliminated
                    // screen for this question replaces this one.
                    if (controller.isPlaying()) {
                        if (question.isCorrect()) {
                            correctLabel.setVisibility(View.VISIBLE);
                        } else {
                            incorrectLabel.setVisibility(View.VISIBLE);
                            controller.eliminate();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.showQuizView(QuizEliminatedFragment
                                                .newInstance(question.getId()), "quiz_view", false);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }, 3000);
                        }
                    } else {
                        eliminatedLabel.setVisibility(View.VISIBLE);
                    }

                    // Each answer gets a stats row. The row whose index equals getMyAnswerIndex is
                    // flagged as the player's own choice, which gives a wrong pick the red
                    // background.
                    for (QuizQuestion.QuizAnswer answer : question.getAnswerList()) {
                        answerView.addView(QuizResponseView.createAnswerView(context, answer.getText(),
                                String.valueOf(answer.getCount()), answer.getPercent(),
                                answer.isCorrect(),
                                answer.getIndex() == question.getMyAnswerIndex()));
                    }

                    controller.showQuestionNotification(new WeakReference<Context>(getContext()),
                            getString(R.string.quiz_notification_question_result_title),
                            question.getText());
                }


            }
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

    private void sendAnswer(final int answer) {
        if (answered) {
            return;
        }

        // The answer index doubles as a position in answerButtons.
        Button button = answerButtons.get(answer);

        button.setSelected(true);

        // Setting the flag and disabling all buttons before the request prevents a second answer
        // while the first is in flight.
        answered = true;
        lockAnswer();

        controller.sendAnswer(question.getId(), answer, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType)
                    throws JSONException {
                JSONObject jsonResponse = (JSONObject) response;

                JSONObject responseData = jsonResponse.optJSONObject("body");

                // Recording the chosen index on the controller's question lets the later result
                // screen, which reads getMyAnswerIndex, highlight it.
                controller.getQuestion(question.getId()).setMyAnswerIndex(answer);
                controller.setQuizState(QuizController.QuizState.QUESTION_ANSWERED);

                try {
                    Log.d("QUIZLOG", "sendAnswer response: " + responseData.toString());
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError(@Nullable ResponseError responseError, @Nullable Object response,
                                NotificationParams.NotificationType notificationType) {
                // On failure the answer is reopened. The flag resets here, and on the UI thread
                // the buttons are re-enabled and deselected and an error toast appears. A null
                // responseError or response only breaks the logging, which the try absorbs.
                answered = false;
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unlockAnswer();
                            Toast.makeText(getContext(), "Ocorreu um erro! Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    });

                    Log.e("QUIZLOG", "sendAnswer error: " + responseError.getMessage());
                    Log.e("QUIZLOG", "sendAnswer response: " + response.toString());
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void lockAnswer() {
        // Used both when an answer is sent and when the countdown runs out.
        for (Button button : answerButtons) {
            button.setEnabled(false);
        }
    }

    /**
     * Undoes lockAnswer and also clears the selection set in sendAnswer.
     */
    private void unlockAnswer() {
        for (Button button : answerButtons) {
            button.setEnabled(true);
            button.setSelected(false);
        }
    }
}
