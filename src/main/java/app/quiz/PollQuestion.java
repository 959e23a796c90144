/*
 * Plain mutable model of one poll question and its answer options; selectedOption stays -1 until
 * an answer is known, and answered switches the fragment to its results view.
 */
package app.quiz;

import java.util.ArrayList;

public class PollQuestion {
    public boolean answered = false;

    public ArrayList<PollAnswer> answers = new ArrayList<>();
    public int durationMs = 10000;

    public int id = 0;

    public int number = 0;

    public boolean questionShown = false;

    public boolean resultShown = false;

    public int selectedOption = -1;

    public String text = "";

    public static class PollAnswer {
        public int answerId;
        public int count;
        public int percent;

        public String text;
    }
}
