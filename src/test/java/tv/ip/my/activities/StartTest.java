package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.call.audio.AppController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSendsAFreshInstallToRegistration() {
        // Checked before any activity is built, so a start-up failure in the application shows
        // here and not as a failed launch below.
        assertNotNull("MyApp creates the controller at start", AppController.instance);
        MyInitActivity init = Robolectric.buildActivity(MyInitActivity.class).setup().get();
        // setup() drives the activity to resumed. getNextStartedActivity gives null if it started
        // nothing, and the next line then throws NullPointerException.
        Intent next = Shadows.shadowOf(init).getNextStartedActivity();
        assertEquals(MyRegistrationActivity.class.getName(), next.getComponent().getClassName());
    }
}
