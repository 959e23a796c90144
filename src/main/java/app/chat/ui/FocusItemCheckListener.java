/*
 * Keeps the focus setup fragment in step when a row's checkbox changes. The checked state is
 * stored as the loading flag of the row's item. On uncheck it also clears that row's main and PiP
 * radios, and resets mainIndex or pipIndex to -1 when they point at this row.
 */
package app.chat.ui;

import android.util.Log;
import android.widget.CompoundButton;

public class FocusItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final FocusWindowSetupFragment focusFragment;
    /**
     * Row index shared by the fragment's item list and its checkbox, main and PiP radio lists.
     */
    public final int position;

    public FocusItemCheckListener(FocusWindowSetupFragment focusFragment, int position) {
        this.focusFragment = focusFragment;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        focusFragment.selectedItems.get(position).loading = isChecked;
        if(!isChecked) {
            focusFragment.mainButtons.get(position).setChecked(false);
            focusFragment.pipButtons.get(position).setChecked(false);
            if(focusFragment.mainIndex == position) {
                focusFragment.mainIndex = -1;
            }
            if (focusFragment.pipIndex == position) {
                focusFragment.pipIndex = -1;
            }
        }
        Log.d("WFLOG", focusFragment.selectedItems.get(position).key+", idx:"+position+", size:"+focusFragment.selectedItems.size());
    }
}
