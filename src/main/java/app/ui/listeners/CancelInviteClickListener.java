package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

// Closes the invite panel of the group header: the header is drawn again as it starts
public class CancelInviteClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.GroupProfileAdapter adapter;

    public CancelInviteClickListener(MyGroupProfileActivity.GroupProfileAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // Rebinding every row is what resets the header; no single item position is passed.
        adapter.notifyDataSetChanged();
    }
}
