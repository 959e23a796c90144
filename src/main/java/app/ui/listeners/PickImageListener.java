package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class PickImageListener implements View.OnClickListener {

    public final MyGroupProfileActivity.GroupProfileHandler wrapper;

    public PickImageListener(MyGroupProfileActivity.GroupProfileHandler wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onClick(View v) {
        wrapper.activity.startMemberPicker(102);
    }
}
