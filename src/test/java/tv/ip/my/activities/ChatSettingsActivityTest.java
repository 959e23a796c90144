package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.storage.ChatDatabase;
import tv.ip.mano.R;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsActivityTest {

    @Test
    public void choosingMediaForChatOnMobileIsSaved() throws Exception {
        ApiServer.signIn("{}");
        ChatSettingsActivity activity = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();

        activity.findViewById(R.id.btn_chat_mobile).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 2, 2); // videos
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("false true true false", ChatDatabase.instance.getStringSetting("auto_download_chat_mobile_key"));
        String summary = ((TextView) activity.findViewById(R.id.txt_chat_mobile)).getText().toString();
        assertTrue(summary, summary.contains(activity.getString(R.string.videos)));
    }
}
