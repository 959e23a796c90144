package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.ChatDatabase;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MyUserListActivityTest {

    MockWebServer server;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.signIn("{}");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void aKnownUserWhoFollowsAndIsFollowedIsAFriend() {
        ChatDatabase.instance.setUserName("bob", "Bob");
        // bob follows and is followed.
        ChatDatabase.instance.setUserFollower("bob", true);
        ChatDatabase.instance.setUserFollowing("bob", true);
        ChatDatabase.instance.setUserName("carol", "Carol");
        // carol only follows, so she is not a friend.
        ChatDatabase.instance.setUserFollower("carol", true);

        // 4 is the EXTRA_TYPE value for the friends list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyUserListActivity.class).putExtra("EXTRA_TYPE", 4);
        MyUserListActivity activity = Robolectric.buildActivity(MyUserListActivity.class, intent).setup().get();

        // Only the mutual relation counts: bob is listed, carol is not.
        assertEquals(1, activity.users.size());
        assertEquals("bob", activity.users.get(0).nick);
    }
}
