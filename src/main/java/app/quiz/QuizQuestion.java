/*
 * Plain mutable holder for one quiz question, its state flags and its options, each with vote
 * count and percentage.
 */
package app.quiz;

import java.util.ArrayList;

public class QuizQuestion {
    public int questionId = 0;
    public int questionNumber = 0;
    /**
     * -1 means no answer; the question fragment treats 0 or more as answered.
     */
    public int selectedAnswer = -1;
    public int correctAnswer = -1;
    public String text = "";
    public int timeoutMillis = 10000;
    public boolean showingResult = false;
    public boolean lifeUsable = false;
    public boolean isLocked = false;
    public boolean isHidden = false;
    public ArrayList<Option> options = new ArrayList<>();

    public static class Option {
        public int optionId;
        public String text;
        public int votes;
        public int percent;
        public boolean correct;
    }
}
