/*
 * Click handler in the group profile adapter. It opens the activity's member picker, passing the
 * fixed value 102 to startMemberPicker.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class PickImageListener implements View.OnClickListener {

    public final MyGroupProfileActivity.GroupProfileAdapter wrapper;

    public PickImageListener(MyGroupProfileActivity.GroupProfileAdapter wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onClick(View v) {
        wrapper.activity.startMemberPicker(102);
    }
}
