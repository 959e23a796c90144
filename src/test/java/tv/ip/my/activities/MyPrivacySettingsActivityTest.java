package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class MyPrivacySettingsActivityTest {

    @Test
    public void privateChatFromFriendsOnlyIsPostedAsBlockRule() throws Exception {
        MockWebServer server = ApiServer.signIn("[]");
        MyPrivacySettingsActivity activity = Robolectric.buildActivity(MyPrivacySettingsActivity.class).setup().get();
        // paths name the device by its plain id, as NotificationController builds them
        String device = "/device/" + AppController.instance.notificationController.deviceId2;
        // The screen's first request is this GET; taking it first lets the later take find the
        // POST.
        assertNotNull("the screen loads the rules", ApiServer.take(server, "GET", device + "/block"));

        activity.findViewById(R.id.btn_private_chat).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1); // friends only

        RecordedRequest post = ApiServer.take(server, "POST", device + "/block");
        assertNotNull(post);
        JSONArray rules = new JSONArray(post.getBody().readUtf8());
        // A single rule is posted, for private text, limited to friends.
        assertEquals(1, rules.length());
        assertEquals("text", rules.getJSONObject(0).getString("action"));
        assertEquals(true, rules.getJSONObject(0).getBoolean("friends"));
        // The stored setting is the picked list position, here 1.
        assertEquals(Integer.valueOf(1), ChatDatabase.instance.getIntSetting("privacy_private_chat_key"));
    }

    @Test
    public void appearOfflineReachesTheEngineAndSurvivesARestart() throws Exception {
        ApiServer.signIn("[]");
        // The engine's looper is run so the sign-in's engine work is done before the switch is
        // pressed.
        shadowOf(AppController.instance.core().looper).idle();
        MyPrivacySettingsActivity activity = Robolectric.buildActivity(MyPrivacySettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_switch_appear_online).performClick();
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        assertTrue(engine.calls.toString(), engine.calls.contains("requestSetUserMode +I"));

        // onCreate is run again on the same application, as a new process would run it.
        RuntimeEnvironment.getApplication().onCreate();  // the app's process starts again
        shadowOf(AppController.instance.core().looper).idle();
        // The shadow is extracted again so calls are read from the core that onCreate left.
        engine = Shadow.extract(AppController.instance.core());
        assertTrue(engine.calls.toString(), engine.calls.contains("requestSetUserMode +I"));
        activity = Robolectric.buildActivity(MyPrivacySettingsActivity.class).setup().get();
        // A new screen shows the appear-online switch off.
        assertFalse(((CompoundButton) activity.findViewById(R.id.btn_switch_appear_online)).isChecked());
    }
}
