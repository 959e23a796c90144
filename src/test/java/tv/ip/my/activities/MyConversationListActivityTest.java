package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.chat.ui.ConversationListFragment;
import app.model.ChatMessage;
import app.storage.ChatDatabase;
import okhttp3.mockwebserver.MockWebServer;
import tv.ip.mano.R;

@RunWith(RobolectricTestRunner.class)
public class MyConversationListActivityTest {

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
    public void listsTheStoredConversationsAndOpensThePickedOne() {
        ChatDatabase.instance.setUserName("bob", "Bob");
        ChatMessage received = new ChatMessage();
        received.targetUser = "bob";
        received.sender = "bob";
        received.message = "hi alice";
        received.direction = 0;
        received.timestamp = System.currentTimeMillis();
        ChatDatabase.instance.addPrivateMessage(received);

        MyConversationListActivity activity = Robolectric.buildActivity(MyConversationListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ConversationListFragment list = (ConversationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView listView = list.getView().findViewById(R.id.list_view);
        assertEquals(1, listView.getAdapter().getCount());
        shadowOf(listView).performItemClick(0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob", next.getStringExtra("EXTRA_TARGET_USER"));
    }
}
