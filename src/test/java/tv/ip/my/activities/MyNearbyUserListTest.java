/*
 * Checks under Robolectric that the nearby-users screen stays open, requests the first 30 nearby
 * users for this device from the mocked API, and lists the single user it gets back.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.call.audio.AppController;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MyNearbyUserListTest {

    @Test
    public void theScreenStaysOpenAndListsTheUsersNearby() throws Exception {
        // The one user in this JSON is the one the list is expected to show below.
        MockWebServer server = ApiServer.signIn("[{\"nick\":\"bob\",\"name\":\"Bob\",\"distance\":0.3}]");
        final MyNearbyUserList activity = Robolectric.buildActivity(MyNearbyUserList.class).setup().get();
        assertFalse(activity.isFinishing());

        // The expected path is built from the app's own device id rather than a fixed value.
        String device = "/device/" + AppController.instance.notificationController.deviceId2;
        assertNotNull(ApiServer.take(server, "GET", device + "/user?near=true&limit=30&skip=0"));
        // The list fills after the response arrives, so the count is waited for instead of read
        // once.
        assertTrue(ApiServer.await(() -> activity.listView.getAdapter().getCount() == 1));
        assertEquals("bob", ((app.model.User) activity.listView.getAdapter().getItem(0)).nick);
        server.shutdown();
    }
}
