package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.model.GroupInfo;
import app.storage.ChatDatabase;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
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
        // List rows exist only after populateItems, so getChildAt(0) would be null without it.
        shadowOf(list).populateItems();
        ((EditText) list.getChildAt(0).findViewById(R.id.txt_group_name)).setText("Friends");

        // Send opens the user picker first; the group is posted only once the picker's result
        // comes back.
        shadowOf(activity).clickMenuItem(R.id.btn_send);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyUserListActivity.class.getName(), picker.getComponent().getClassName());
        // The picker returns its choice as a JSON array of nicks in the "users" extra.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("users", "[\"bob\"]"));

        RecordedRequest request = ApiServer.take(server, "POST", "/device/dev1/group");
        assertNotNull(request);
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("Friends", body.getString("name"));
        JSONArray members = body.getJSONArray("members");
        assertEquals("bob", members.getJSONObject(0).getString("nick"));
        // The picked nicks come first and alice follows them, so a change in member order breaks
        // these two asserts.
        assertEquals("alice", members.getJSONObject(1).getString("nick"));
    }

    @Test
    public void theOwnerLeavesAGroupAfterHandingItOnAndWaitsForTheServer() throws Exception {
        final CountDownLatch handOver = new CountDownLatch(1);
        final CountDownLatch removal = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // PUT and DELETE are held until their latch opens, so the test can check the
                // screen between the hand-over and the owner's removal.
                if (request.getMethod().equals("PUT")) handOver.await();
                if (request.getMethod().equals("DELETE")) removal.await();
                return new MockResponse().setBody(request.getMethod().equals("GET") ? "{\"id\":\"g7\",\"name\":\"Class\",\"member_count\":3,"
                        + "\"owner\":true,\"members\":[{\"nick\":\"alice\",\"owner\":true},{\"nick\":\"bob\"},{\"nick\":\"carol\"}]}" : "{}");
            }
        });
        GroupInfo group = new GroupInfo();
        group.avatarUrl = "g7";
        group.name = "Class";
        ChatDatabase.instance.saveGroupWithMembers(group, new ArrayList<>(Arrays.asList("alice", "bob", "carol")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGroupProfileActivity.class).putExtra("EXTRA_TARGET_GROUP", "g7");
        MyGroupProfileActivity activity = Robolectric.buildActivity(MyGroupProfileActivity.class, intent).setup().get();
        // The GET answer says owner:true, and the leave row acts as an owner's only once isAdmin
        // is set from it.
        assertTrue(ApiServer.await(() -> activity.groupInfo.isAdmin));

        ListView list = activity.findViewById(R.id.user_list);
        // The leave item is the adapter's last row.
        int leave = list.getAdapter().getCount() - 1;
        list.performItemClick(null, leave, list.getAdapter().getItemId(leave));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirmation's posted work so its wait dialog exists before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so a later wait dialog can be told apart from this one.
        final Dialog clickWait = ShadowDialog.getLatestDialog();
        try {
            // Ownership goes to bob before alice's removal is sent; the DELETE is only taken after
            // the PUT is released.
            assertNotNull(ApiServer.take(server, "PUT", "/device/dev1/group/g7/member/bob"));
            handOver.countDown();
            assertNotNull(ApiServer.take(server, "DELETE", "/device/dev1/group/g7/member/alice"));
            // handed on, the owner's removal is not answered yet: a new wait dialog shows
            assertTrue(ApiServer.await(() -> ShadowDialog.getLatestDialog() != clickWait && ShadowDialog.getLatestDialog().isShowing()));
        } finally {
            // Both latches open even when an assert fails, so blocked dispatcher threads do not
            // hold up server.shutdown() in @After.
            handOver.countDown();
            removal.countDown();
        }
    }

    @Test
    public void aGroupNotStoredYetShowsWhileItsProfileLoads() throws Exception {
        // Every answer waits on this latch, so g8 is not stored when the screen is built and its
        // list is filled.
        final CountDownLatch answer = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                answer.await();
                return new MockResponse().setBody(request.getMethod().equals("GET") ? "{\"id\":\"g8\",\"name\":\"Class\",\"member_count\":1,"
                        + "\"owner\":true,\"members\":[{\"nick\":\"alice\",\"owner\":true}]}" : "{}");
            }
        });
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGroupProfileActivity.class).putExtra("EXTRA_TARGET_GROUP", "g8");
            MyGroupProfileActivity activity = Robolectric.buildActivity(MyGroupProfileActivity.class, intent).setup().get();
            // Filling the list while the GET is still pending must not fail.
            shadowOf((ListView) activity.findViewById(R.id.user_list)).populateItems();
            answer.countDown();
            assertTrue(ApiServer.await(() -> activity.groupInfo != null && activity.groupInfo.isAdmin));
        } finally {
            // Opened again in finally so a failed assert leaves no dispatcher thread blocked.
            answer.countDown();
        }
    }
}
