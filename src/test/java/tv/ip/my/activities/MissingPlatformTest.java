package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.call.audio.AppController;
import tv.ip.mano.R;
import tv.ip.myheart.core.CheckCpu;

// A device without the "checkcpu" library: the engine does not load. MyHeartJni checks the CPU once per sandbox,
// so this class needs one of its own: a package added to instrumentedPackages gives it that (tv.ip.analytics has
// no native code, so instrumenting it changes nothing there).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MissingPlatformTest.MissingCheckCpu.class, instrumentedPackages = "tv.ip.analytics")
public class MissingPlatformTest {

    @Implements(CheckCpu.class)
    public static class MissingCheckCpu {
        @Implementation
        protected int getcpufamily() {
            throw new UnsatisfiedLinkError("no checkcpu in the app's libraries");
        }
    }

    @Test
    public void launcherOpensMissingPlatformWhenTheEngineDoesNotLoad() {
        MyInitActivity init = Robolectric.buildActivity(MyInitActivity.class).setup().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MissingPlatform.class.getName(), next.getComponent().getClassName());

        MissingPlatform screen = Robolectric.buildActivity(MissingPlatform.class, next).setup().get();
        assertEquals("Plataforma UNKNOWN não suportada.", ((TextView) screen.findViewById(R.id.txt_message)).getText().toString());
        // the class rooms' engine was not made either: its thread would have died on the missing natives
        assertNull(AppController.instance.chatRoomController.chatManager.engine);
    }
}
