package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.call.audio.AppController;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MySearchUserListTest {

    @Test
    public void searchAsksTheServerAndListsTheUsersFound() throws Exception {
        // Every request gets this body, so the search answers with one user.
        MockWebServer server = ApiServer.signIn("[{\"nick\":\"bob\",\"name\":\"Bob\"}]");
        final MySearchUserList activity = Robolectric.buildActivity(MySearchUserList.class).setup().get();
        assertFalse(activity.isFinishing());

        activity.searchInput.setText("bob");
        activity.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();

        String device = "/device/" + AppController.instance.notificationController.deviceId2;
        // The first search asks for page one: 30 users from offset 0.
        assertNotNull(ApiServer.take(server, "GET", device + "/user?q=bob&limit=30&skip=0"));
        assertTrue(ApiServer.await(() -> activity.adapter.getCount() == 1));
        assertEquals("bob", activity.adapter.getItem(0).nick);
    }

    @Test
    public void aNewSearchAsksForItsNextPageAtTheBottom() throws Exception {
        // Thirty users, bob and bob1 to bob29, make a full page of limit 30, so the list may ask
        // for more.
        StringBuilder page = new StringBuilder("[{\"nick\":\"bob\"}");
        for (int i = 1; i < 30; i++) page.append(",{\"nick\":\"bob").append(i).append("\"}");
        MockWebServer server = ApiServer.signIn(page.append("]").toString());
        final MySearchUserList activity = Robolectric.buildActivity(MySearchUserList.class).setup().get();
        AbsListView.OnScrollListener scroll = shadowOf(activity.listView).getOnScrollListener();

        activity.searchInput.setText("bob");
        activity.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(ApiServer.await(() -> activity.adapter.getCount() == 30));
        // First visible row 0, 30 visible out of 30 in total: the list is scrolled to its bottom.
        scroll.onScroll(activity.listView, 0, 30, 30);
        // The server returns the same page again, so 30 + 30 rows.
        assertTrue(ApiServer.await(() -> activity.adapter.getCount() == 60));

        activity.searchInput.setText("bo");
        activity.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A new search starts over with a single page of 30.
        assertTrue(ApiServer.await(() -> activity.adapter.getCount() == 30));
        scroll.onScroll(activity.listView, 0, 30, 30);

        String device = "/device/" + AppController.instance.notificationController.deviceId2;
        // The offset restarts with each search: after one page of "bo" it is 30, not the 60 rows
        // that "bob" reached.
        assertNotNull(ApiServer.take(server, "GET", device + "/user?q=bo&limit=30&skip=30"));
    }
}
