package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;

@RunWith(RobolectricTestRunner.class)
public class MyGroupProfileActivityTest {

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
    public void createModePostsTheNewGroupWithTheChosenMembers() throws Exception {
        MyGroupProfileActivity activity = Robolectric.buildActivity(MyGroupProfileActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.user_list);
        shadowOf(list).populateItems();
        ((EditText) list.getChildAt(0).findViewById(R.id.txt_group_name)).setText("Friends");

        shadowOf(activity).clickMenuItem(R.id.btn_send);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyUserListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("users", "[\"bob\"]"));

        RecordedRequest request = ApiServer.take(server, "POST", "/device/dev1/group");
        assertNotNull(request);
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("Friends", body.getString("name"));
        JSONArray members = body.getJSONArray("members");
        assertEquals("bob", members.getJSONObject(0).getString("nick"));
        assertEquals("alice", members.getJSONObject(1).getString("nick"));
    }
}
