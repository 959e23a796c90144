package app.ui.listeners;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * The "don't show again" box of a dialog: stores its state under the given key.
 */
public class ShareCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final BaseVideoActivity activity;
    public final String key;

    public ShareCheckListener(BaseVideoActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    /**
     * The file name must match the one AppHelper.clearStoredData clears. 0 is MODE_PRIVATE, and
     * apply writes in the background.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("MyIPTVPrefsFile", 0).edit();
        editor.putBoolean(key, isChecked);
        editor.apply();
    }
}
