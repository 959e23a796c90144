/*
 * Makes a row's PiP radio act as a toggle in the focus setup fragment. Clicking a row that is not
 * the PiP makes it the only PiP and checks its checkbox. Clicking the current PiP clears the
 * selection. In both cases, if this row was main, it stops being main.
 */
package app.chat.ui;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

public class PipRadioClickListener implements View.OnClickListener {
    public final FocusWindowSetupFragment focusFragment;
    public final int position;
    public final RadioButton button;

    public PipRadioClickListener(FocusWindowSetupFragment focusFragment, int position, RadioButton pipButton) {
        this.focusFragment = focusFragment;
        this.position = position;
        button = pipButton;
    }

    @Override
    public void onClick(View view) {
        // All PiP radios are cleared first, so at most one stays checked; on a repeat click the
        // current one stays off.
        for(RadioButton rb : focusFragment.pipButtons) {
            rb.setChecked(false);
        }

        if(position != focusFragment.pipIndex) {
            button.setChecked(true);
            focusFragment.itemCheckBoxes.get(position).setChecked(true);
            focusFragment.pipIndex = position;
        } else {
            focusFragment.pipIndex = -1;
        }

        if(focusFragment.mainIndex == position) {
            focusFragment.mainButtons.get(position).setChecked(false);
            focusFragment.mainIndex = -1;
        }

        Log.d("WFLOG", "Pip: "+focusFragment.selectedItems.get(position).key+", idx:"+position+", size:"+focusFragment.selectedItems.size());
    }
}
