/*
 * Multi-choice dialog listener that writes each tick into the caller's boolean array, so the
 * caller reads the final choices from that same array.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ChatSettingsActivity;

public class ChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final boolean[] checked;

    public ChoiceListener(ChatSettingsActivity activity, boolean[] checkedItems) {
        this.checked = checkedItems;
    }

    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        this.checked[which] = isChecked;
    }
}
