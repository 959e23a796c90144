/*
 * Handles a tap on one main-selection radio button in a focus-window setup fragment, reading and
 * writing the fragment's button lists, item checkboxes and indices directly.
 */
package app.chat.ui;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;


public class RadioItemClickListener implements View.OnClickListener {
    public final int index;

    public final RadioButton radioButton;

    public final FocusWindowSetupFragment fragment;

    public RadioItemClickListener(FocusWindowSetupFragment focusWindowSetupFragment, int index, RadioButton radioButton) {
        this.fragment = focusWindowSetupFragment;
        this.index = index;
        this.radioButton = radioButton;
    }

    public void onClick(View view) {
        ((RadioButton) view).isChecked();
        // All main buttons are cleared first. Tapping the current main item therefore deselects it
        // and sets mainIndex to -1, while tapping any other item makes it main and ticks its
        // checkbox.
        for (RadioButton checked : this.fragment.mainButtons) {
            checked.setChecked(false);
        }
        if (this.index != this.fragment.mainIndex) {
            this.radioButton.setChecked(true);
            this.fragment.itemCheckBoxes.get(this.index).setChecked(true);
            this.fragment.mainIndex = this.index;
        } else {
            this.fragment.mainIndex = -1;
        }
        FocusWindowSetupFragment focusWindowSetupFragment = this.fragment;
        // The tapped item also loses any picture-in-picture selection, so it is never left as both
        // main and picture-in-picture.
        if (focusWindowSetupFragment.pipIndex == this.index) {
            focusWindowSetupFragment.pipButtons.get(this.index).setChecked(false);
            this.fragment.pipIndex = -1;
        }
        StringBuilder message = new StringBuilder("Main: ");
        message.append(this.fragment.selectedItems.get(this.index).key);
        message.append(", idx:");
        message.append(this.index);
        message.append(", size:");
        message.append(this.fragment.selectedItems.size());
        Log.d("WFLOG", message.toString());
    }
}
