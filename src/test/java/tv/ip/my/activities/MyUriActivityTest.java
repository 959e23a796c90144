package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.storage.UserConfDb;

@RunWith(RobolectricTestRunner.class)
public class MyUriActivityTest {

    @Test
    public void sharedTextIsKeptForTheMainScreenAndTheAppRestarts() {
        UserConfDb.instance.addUser("ana", "dev1", "secret");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "olha isso");

        MyUriActivity activity = Robolectric.buildActivity(MyUriActivity.class, share).create().get();

        SharedPreferences prefs = activity.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("action_send", false));
        assertEquals("olha isso", prefs.getString("shared_text", null));
        assertEquals("text/plain", prefs.getString("mime", null));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MyInitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(activity.isFinishing());
    }
}
