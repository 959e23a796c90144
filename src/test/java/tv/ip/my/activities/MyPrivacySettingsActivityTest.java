package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;

@RunWith(RobolectricTestRunner.class)
public class MyPrivacySettingsActivityTest {

    @Test
    public void privateChatFromFriendsOnlyIsPostedAsBlockRule() throws Exception {
        MockWebServer server = ApiServer.signIn("[]");
        MyPrivacySettingsActivity activity = Robolectric.buildActivity(MyPrivacySettingsActivity.class).setup().get();
        // paths name the device by its plain id, as NotificationController builds them
        String device = "/device/" + AppController.instance.notificationController.deviceId2;
        assertNotNull("the screen loads the rules", ApiServer.take(server, "GET", device + "/block"));

        activity.findViewById(R.id.btn_private_chat).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1); // friends only

        RecordedRequest post = ApiServer.take(server, "POST", device + "/block");
        assertNotNull(post);
        JSONArray rules = new JSONArray(post.getBody().readUtf8());
        assertEquals(1, rules.length());
        assertEquals("text", rules.getJSONObject(0).getString("action"));
        assertEquals(true, rules.getJSONObject(0).getBoolean("friends"));
        assertEquals(Integer.valueOf(1), ChatDatabase.instance.getIntSetting("privacy_private_chat_key"));
    }
}
