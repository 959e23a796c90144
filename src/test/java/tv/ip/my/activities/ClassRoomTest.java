package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import app.call.audio.AppController;
import app.call.audio.RoomDataCache;
import app.chat.ui.ChannelChatFragment;
import app.chat.ui.ChannelListFragment;
import app.chat.ui.ClassesListFragment;
import app.storage.ChatDatabase;
import okhttp3.mockwebserver.MockWebServer;
import tv.ip.mano.R;
import tv.ip.myheart.core.ShadowMyEngine;

// A class of the main screen's classes tab: its chat runs on the room's engine (ShadowMyEngine) and the API server.
@RunWith(RobolectricTestRunner.class)
public class ClassRoomTest {

    // one answer for every request: the rooms (GET /room) and the room's messages (GET /room/turma-1/message)
    static final String ANSWER = "{\"server\":[\"chat1.chat.example:6667\"],\"rooms\":[{\"name\":\"turma-1\",\"topic\":\"Matematica 7A\"}],"
            + "\"channel\":\"turma-1\",\"msgs\":[{\"text\":\"bom dia turma\",\"user\":\"prof\",\"seq\":1,\"ts\":1}]}";

    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.signIn(ANSWER);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void aClassOfTheClassesTabOpensItsChatWhichLoadsShowsAndSends() throws Exception {
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        final ClassesListFragment tab = main.classesTab;
        assertTrue(ApiServer.await(() -> tab.classes.size() == 1));
        tab.listView.performItemClick(null, 0, 0);
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowMyEngine engine = roomEngine();
        assertTrue(engine.calls.toString(), engine.calls.contains("start chat1.chat.example:6667 alice")
                && engine.calls.contains("requestEnterChannel turma-1"));

        final ChannelChatFragment chat = (ChannelChatFragment) room.getSupportFragmentManager().findFragmentById(R.id.chat_room_container);
        engine.receive("srv_enter_channel", "{\"c\":\"turma-1\",\"co\":0,\"vu\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ApiServer.take(server, "GET", "/room/turma-1/message"));
        assertTrue(ApiServer.await(() -> !chat.messages.isEmpty()));
        assertEquals("bom dia turma", chat.messages.get(0).message);

        engine.receive("srv_privmsg", "{\"me\":\"alguem tem duvida?\",\"so\":\"prof\",\"cm\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alguem tem duvida?", chat.messages.get(chat.messages.size() - 1).message);

        engine.receive("srv_channel_modes", "{\"c\":\"turma-1\",\"m\":\"+nt\",\"mp\":\"\",\"fl\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) chat.getView().findViewById(R.id.chat_edit_text_message)).setText("sim, sobre fracoes");
        chat.getView().findViewById(R.id.chat_btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String sent = null;
        for (String call : engine.calls) if (call.startsWith("sendPrivateMessage alice SENDMSG #turma-1 ")) sent = call;
        assertTrue(engine.calls.toString(), sent != null && sent.endsWith(":sim, sobre fracoes"));
    }

    // the class turma-1 asked for as MyMainActivity's receiver takes it (REQUEST_ENTER_CHANNEL): its class screen
    static ActivityController<ClassesActivity2> openClass() throws Exception {
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        assertTrue(ApiServer.await(() -> AppController.instance.isRoomId("turma-1")));
        Intent request = new Intent("REQUEST_ENTER_CHANNEL");
        request.putExtra("EXTRA_CHANNEL", "turma-1");
        LocalBroadcastManager.getInstance(main).sendBroadcast(request);
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(ClassesActivity2.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    // the stand-in of the class room's engine (chatRoomController's, apart from the app's)
    static ShadowMyEngine roomEngine() {
        return Shadow.extract(AppController.instance.chatRoomController.chatManager.engine.engine);
    }

    @Test
    public void theClassScreenRunsOnTheRoomEngineAndLeavesTheAppsEngineToTheChannelsTab() throws Exception {
        ShadowMyEngine app = Shadow.extract(AppController.instance.core());
        ActivityController<ClassesActivity2> screen = openClass();
        ShadowMyEngine engine = roomEngine();
        assertTrue(engine.calls.toString(), engine.calls.contains("start chat1.chat.example:6667 alice")
                && engine.calls.contains("requestEnterChannel turma-1"));

        // the screen asks the room engine for the room's users, and shows the list that engine gives
        assertTrue(engine.calls.toString(), engine.calls.contains("requestUserList turma-1"));
        engine.receive("srv_userlist", "[{\"n\":\"prof\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prof", screen.get().usersList.get(0).key);

        // the class is left on the room engine; after it, the channels tab asks the channel service on the app's
        // engine and lists its answer
        screen.pause().stop().destroy();
        assertTrue(engine.calls.toString(), engine.calls.contains("requestLeaveChannel"));
        ChannelListFragment tab = (ChannelListFragment) Robolectric.buildActivity(MyMainActivity.class).setup().get().channelsTab;
        long id = Collections.max(AppController.instance.pendingRequests.keySet());
        assertTrue(app.calls.toString(), app.calls.toString().contains("sendPrivateMessage css REALM_CHANNELS mano " + id + " "));
        app.receive("srv_privmsg", "{\"me\":\"REALM_CHANNELS " + id + " {\\\"channels\\\":[{\\\"name\\\":\\\"news\\\"}]}\",\"so\":\"css\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("news", tab.channelList.get(0).channelName);
    }

    @Test
    public void aKickFromTheRoomServerClosesTheClassScreen() throws Exception {
        ClassesActivity2 screen = openClass().get();
        ShadowMyEngine engine = roomEngine();
        engine.receive("srv_kicked", "{\"c\":\"turma-1\",\"n\":\"alice\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mediaSelectionInAClassReachesTheRoomEngine() throws Exception {
        openClass();
        ShadowMyEngine engine = roomEngine();
        // the room's H mode selects all media again (BaseVideoActivity.applyChannelState)
        engine.receive("srv_channel_modes", "{\"c\":\"turma-1\",\"m\":\"+H\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.calls.toString(), engine.calls.contains("requestSelectMediaIdRxAll"));
    }

    @Test
    public void aMinuteOfTransmissionIsTakenFromTheRoomsTransmitTime() throws Exception {
        ClassesActivity2 screen = openClass().get();
        RoomDataCache room = AppController.instance.roomDataCache;
        room.txDurationSeconds = 600;
        // a transmission of a minute and a second (the first second is free) ends
        room.lastUpdateMillis = System.currentTimeMillis() - 61000;
        screen.stopTransmission();
        assertEquals(540000, room.getFreeTxMillis(AppController.instance.channelName));
    }

    @Test
    public void aViewerOfAClassSeesNoneOfTheRecordersAndPlayersButtons() throws Exception {
        ClassesActivity2 screen = openClass().get();
        ShadowMyEngine engine = roomEngine();
        engine.receive("srv_enter_channel", "{\"c\":\"turma-1\",\"co\":0,\"vu\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.btn_cls_record, R.id.btn_cls_record_pause, R.id.btn_cls_record_stop, R.id.btn_cls_play,
                R.id.btn_cls_pause, R.id.btn_cls_stop, R.id.txt_cls_duration})
            assertEquals(screen.getResources().getResourceEntryName(id), View.GONE, screen.findViewById(id).getVisibility());
    }

    @Test
    public void aTransmissionOfAMinuteCountsSixtySecondsOfTheRoomsQuota() throws Exception {
        ClassesActivity2 screen = openClass().get();
        // on air since 61 s ago, as initTx marks it; the first second is not counted
        AppController.instance.roomDataCache.lastUpdateMillis = System.currentTimeMillis() - 61000;
        screen.stopTransmission();
        assertEquals(60, ChatDatabase.instance.getTxSecondsUsed("turma-1"));
    }
}
