package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;

import app.storage.UserConfDb;
import app.util.TabType;

@RunWith(RobolectricTestRunner.class)
public class MyInitActivityTest {

    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // No sign-in here; the session comes only from the account saved in each test.
        server = ApiServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void savedAccountResumesTheSessionAndOpensTheMainScreenWithItsTabs() throws Exception {
        UserConfDb.instance.addUser("maria", "dev-1", "secret");

        MyInitActivity init = Robolectric.buildActivity(MyInitActivity.class).setup().get();
        // The tutorial starts first and is dropped; the main screen is the second started
        // activity.
        shadowOf(init).getNextStartedActivity();  // the tutorial, over the main screen
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());

        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, next).setup().get();
        TabLayout tabs = main.tabLayout;
        // Tab order is channels, friends, chat, classes, with the first tab selected.
        assertEquals(TabType.CHANNELS, tabs.getTabAt(0).getTag());
        assertEquals(TabType.FRIENDS, tabs.getTabAt(1).getTag());
        assertEquals(TabType.CHAT, tabs.getTabAt(2).getTag());
        assertEquals(TabType.CLASSES, tabs.getTabAt(3).getTag());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void theTutorialOpensOverTheMainScreenUntilItIsClosed() throws Exception {
        UserConfDb.instance.addUser("maria", "dev-1", "secret");

        MyInitActivity init = Robolectric.buildActivity(MyInitActivity.class).setup().get();
        Intent tutorial = shadowOf(init).getNextStartedActivity();
        assertEquals(MyTutorial.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(MyMainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        // Closing the tutorial is what keeps it from opening on the next start.
        Robolectric.buildActivity(MyTutorial.class, tutorial).setup().get().closeButton.performClick();

        MyInitActivity again = Robolectric.buildActivity(MyInitActivity.class).setup().get();
        assertEquals(MyMainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // On the second start only the main screen opens.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
