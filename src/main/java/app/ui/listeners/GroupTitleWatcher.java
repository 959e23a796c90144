package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;

import tv.ip.mano.R;
import tv.ip.my.activities.MyGroupProfileActivity;

// Name of a group being created: the next button shows once there is a name
public class GroupTitleWatcher implements TextWatcher {

    public final MyGroupProfileActivity.GroupProfileAdapter adapter;

    public GroupTitleWatcher(MyGroupProfileActivity.GroupProfileAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Menu menu = adapter.activity.optionsMenu;
        // Text can change before the options menu exists; then only the stored name is updated.
        if (menu == null) {
            return;
        }
        // Names of only spaces count as empty, so the button stays hidden for them.
        menu.findItem(R.id.btn_send).setVisible(s.toString().trim().length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stores the raw text, without the trim used for the button check.
        adapter.activity.nameInput = s.toString();
    }
}
