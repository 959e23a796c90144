package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.call.audio.AppController;
import app.storage.UserConfDb;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void editProfileFromTheDrawerSavesTheNewName() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(R.id.btn_edit_profile).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), edit.getComponent().getClassName());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
        profile.avatarView.performClick();  // the avatar's crop screen opens and lays out
        Robolectric.buildActivity(CropImageActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
        // Runs the crop screen's layout before the name is edited.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) profile.findViewById(R.id.edit_name)).setText("Alice Lima");
        profile.findViewById(R.id.btn_save_profile).performClick();

        JSONObject body;
        do {  // the main screen and the profile screen also post the location to /set: none, as they may not read it
            // Each /set is taken in order until the one carrying the name.
            RecordedRequest set = ApiServer.take(server, "POST", "/device/dev1/set");
            body = new JSONObject(set.getBody().readUtf8());
        } while (body.has("location") && body.getJSONArray("location").length() == 0);
        assertEquals("Alice Lima", body.getString("name"));
        // The name is stored only after the server's answer.
        assertTrue(ApiServer.await(() -> "Alice Lima".equals(UserConfDb.instance.getActiveUser().userName)));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aRefusedNameIsNotSavedAndTheErrorIsShown() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request fails with 400, the save included.
                return new MockResponse().setResponseCode(400).setBody("{}");
            }
        });
        // The intent has no component; buildActivity points it at ProfileActivity.
        Intent edit = new Intent().putExtra("EXTRA_EDIT_PROFILE", true);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
        ((EditText) profile.findViewById(R.id.edit_name)).setText("Recusado");
        profile.findViewById(R.id.btn_save_profile).performClick();

        // The toast appears only after the failed answer arrives.
        assertTrue(ApiServer.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(profile.getString(R.string.dialog_server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        // A refused name must not reach the stored server info.
        assertFalse("Recusado".equals(AppController.instance.settings.serverInfo.userName));
    }
}
