/*
 * Watches the group name field and keeps the send button in the options menu in step with it. The
 * button is shown only when the text is non-empty and differs from groupName, ignoring case. Every
 * edit is also copied into nameInput.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;

import tv.ip.mano.R;
import tv.ip.my.activities.MyGroupProfileActivity;

public class SendButtonWatcher implements TextWatcher {

    public final MyGroupProfileActivity.GroupProfileAdapter wrapper;

    public SendButtonWatcher(MyGroupProfileActivity.GroupProfileAdapter wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // For example, with groupName "Team", typing "team" hides the button and "Team2" shows it.
        if (s.length() > 0 && !s.toString().equalsIgnoreCase(wrapper.activity.groupName)) {
            Menu menu = wrapper.activity.optionsMenu;
            // When the options menu is not yet created, visibility is left unchanged, but
            // afterTextChanged still stores the text.
            if (menu == null) {
                return;
            }
            menu.findItem(R.id.btn_send).setVisible(true);
        } else {
            Menu menu = wrapper.activity.optionsMenu;
            if (menu == null) {
                return;
            }
            menu.findItem(R.id.btn_send).setVisible(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        wrapper.activity.nameInput = s.toString();
    }
}
