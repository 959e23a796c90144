/*
 * Builds the rows of the quiz answer list: either a result row with text, vote count and a
 * coloured progress bar, or a tappable answer button. Both inflate their layout with no parent and
 * give it full width, wrapped height, and margins of 16 dp at the sides and 8 dp above and below,
 * converted to pixels with the screen density.
 */
package tv.ip.my.quiz;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.ip.my.R;

public class QuizResponseView {

    public static View createAnswerView(@NonNull Context context, String text, String countTxt,
                                        int percent, boolean isCorrect, boolean isMyAnswer) {
        View answerView = View.inflate(context, R.layout.quiz_response, null);

        float scale = context.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // With density 2.0, the side margins are 32 px and the vertical margins 16 px.
        layoutParams.leftMargin = layoutParams.rightMargin = (int) (16 * scale);
        layoutParams.topMargin = layoutParams.bottomMargin = (int) (8 * scale);

        answerView.setLayoutParams(layoutParams);

        TextView answerTxt = (TextView) answerView.findViewById(R.id.answer_txt);
        TextView countTxtView = (TextView) answerView.findViewById(R.id.count_txt);
        ProgressBar progress = (ProgressBar) answerView.findViewById(R.id.progress);

        answerTxt.setText(text);
        countTxtView.setText(countTxt);
        // The bar starts at 20 and fills the remaining 80 in proportion: 0 % shows 20, 50 % shows
        // 60 and 100 % fills it, so an answer with no votes still shows a stub.
        progress.setProgress((int) (20 + (0.8 * percent)));

        int drawableId;

        // Red marks the player's own wrong choice. A correct answer is green whether or not the
        // player picked it, and every other row is grey.
        if (isMyAnswer && !isCorrect) {
            drawableId = R.drawable.quiz_response_percent_red_background;
        } else if (isCorrect) {
            drawableId = R.drawable.quiz_response_percent_green_background;
        } else {
            drawableId = R.drawable.quiz_response_percent_grey_background;
        }

        progress.setProgressDrawable(ContextCompat.getDrawable(context, drawableId));

        return answerView;
    }

    public static Button createAnswerButton(@NonNull Context context, int id, String text) {
        Button button = (Button) View.inflate(context, R.layout.quiz_button, null);

        float scale = context.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = layoutParams.rightMargin = (int) (16 * scale);
        layoutParams.topMargin = layoutParams.bottomMargin = (int) (8 * scale);

        button.setText(text);
        button.setLayoutParams(layoutParams);
        // The tag holds the answer index, which the question fragment's click handler reads back
        // as an Integer.
        button.setTag(id);

        return button;
    }

}
