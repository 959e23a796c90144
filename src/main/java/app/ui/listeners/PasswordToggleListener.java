package app.ui.listeners;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import app.util.AppHelper;

// Eye button beside a password field of the change password dialog (AccountOptionsActivity): shows or hides the text
public class PasswordToggleListener implements View.OnClickListener {
    /**
     * The helper and owner are held but not used by onClick.
     */
    public final AppHelper helper;
    public final EditText editText;
    public final ImageButton button;
    public final Context owner;

    public PasswordToggleListener(AppHelper helper, EditText editText, ImageButton button, Context owner) {
        this.helper = helper;
        this.editText = editText;
        this.button = button;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Saved because changing the input type can move the cursor; it is put back afterwards.
        int selection = editText.getSelectionEnd();
        // Only the variation bits are compared, since the input type also carries the class bits.
        if ((editText.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Half alpha marks the state where the password is shown.
            button.setAlpha(0.5f);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button.setAlpha(1.0f);
        }
        // -1 means no selection, and setSelection(-1) would throw.
        if (selection >= 0) {
            editText.setSelection(selection);
        }
    }
}
