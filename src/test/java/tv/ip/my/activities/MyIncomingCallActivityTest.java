package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.call.audio.AppController;

import app.model.CallRequest;
import app.storage.ChatDatabase;
import okhttp3.mockwebserver.MockWebServer;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class MyIncomingCallActivityTest {

    MockWebServer server;

    @Before
    public void signInWithAnInvite() throws Exception {
        server = ApiServer.signIn("{}");
        CallRequest invite = new CallRequest();
        invite.id = "inv1";
        invite.source = "bob";
        invite.channel = "bob-alice-c";
        invite.mediaType = 3;
        ChatDatabase.instance.insertInvite(invite);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    MyIncomingCallActivity start(String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), MyIncomingCallActivity.class);
        intent.putExtra("EXTRA_INVITE_ID", "inv1");
        return Robolectric.buildActivity(MyIncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void answerOpensTheCall() {
        MyIncomingCallActivity activity = start("answer");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob-alice-c", next.getStringExtra("EXTRA_CHANNEL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCallersBusyWordClosesTheRingingScreen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the ringtone
        MyIncomingCallActivity activity = start(null);

        // as bob's CallActivity sends it when he hangs up (AppController.sendControlMessage), a CTCP
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001USERBUSY\\u0001\",\"so\":\"bob\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(ChatDatabase.instance.getMessages("bob", 10, 0).isEmpty());
    }

    @Test
    public void rejectClosesTheScreenAndMarksTheInvite() {
        MyIncomingCallActivity activity = start("close");
        assertTrue(activity.isFinishing());
        assertEquals(3, ChatDatabase.instance.getInvite("inv1").flags);
    }
}
