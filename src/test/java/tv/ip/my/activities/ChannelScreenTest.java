package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import app.call.audio.AppController;
import app.chat.ui.AudienceFragment;
import app.chat.ui.ChannelChatFragment;
import app.chat.ui.ChannelEventFragment;
import app.chat.ui.ChannelOptionsFragment;
import app.chat.ui.VideoFragment;
import app.model.CachedChannel;
import app.model.ChannelListItem;
import app.quiz.PollController;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseVideoActivity;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;
import tv.ip.my.gcm.MyFcmListenerService;
import tv.ip.my.util.DynamicListView;
import tv.ip.myheart.core.ShadowMyEngine;

// The channel screen as the main screen opens it, on the engine that AppController starts at sign-in
// (ShadowMyEngine in place of the native library).
@RunWith(RobolectricTestRunner.class)
public class ChannelScreenTest {

    MockWebServer server;
    ShadowMyEngine engine;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.signIn("{}");
        shadowOf(AppController.instance.core().looper).idle();
        engine = Shadow.extract(AppController.instance.core());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    BaseVideoActivity enterChannel(String channel) {
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Intent request = new Intent("REQUEST_ENTER_CHANNEL");
        request.putExtra("EXTRA_CHANNEL", channel);
        LocalBroadcastManager.getInstance(main).sendBroadcast(request);
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(BaseVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void enteringAChannelOpensItsScreenAndJoinsIt() {
        BaseVideoActivity screen = enterChannel("musica");
        List<Class<?>> shown = new ArrayList<Class<?>>();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null) shown.add(fragment.getClass());
        }
        assertTrue(shown.toString(), shown.contains(VideoFragment.class) && shown.contains(ChannelChatFragment.class)
                && shown.contains(AudienceFragment.class) && shown.contains(ChannelOptionsFragment.class));
        assertTrue(engine.calls.toString(), engine.calls.contains("requestEnterChannel musica"));
    }

    @Test
    public void aCallRingingAndCancelledLeavesTheChannelWatched() throws Exception {
        enterChannel("musica");
        engine.receive("srv_enter_channel", "{\"c\":\"musica\",\"co\":0,\"vu\":0}");
        for (String type : new String[]{"call", "cancel"}) {
            Bundle data = new Bundle();
            data.putString("push", "{\"type\":\"" + type + "\",\"id\":\"call1\",\"ts\":1700000000}");
            data.putString("source", "bob");
            data.putString("channel", "bob-c");
            Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(engine.calls.toString(), engine.calls.contains("requestLeaveChannel"));
    }

    @Test
    public void theServerOpensTheChatWhichSendsAndShows() throws Exception {
        BaseVideoActivity screen = enterChannel("musica");
        engine.receive("srv_enter_channel", "{\"c\":\"musica\",\"co\":0,\"vu\":0}");
        engine.receive("srv_channel_modes", "{\"c\":\"musica\",\"m\":\"+N\",\"mp\":\"\",\"fl\":0}");
        shadowOf(Looper.getMainLooper()).idle();

        ChannelChatFragment chat = (ChannelChatFragment) screen.chatFragment;
        ((EditText) chat.getView().findViewById(R.id.chat_edit_text_message)).setText("ola a todos");
        chat.getView().findViewById(R.id.chat_btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.calls.toString(), engine.calls.contains("sendPublicMessage ola a todos"));

        engine.receive("srv_privmsg", "{\"me\":\"oi dave\",\"so\":\"Eve\",\"cm\":1,\"m\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("oi dave", chat.messages.get(chat.messages.size() - 1).message);
        assertEquals("eve", chat.messages.get(chat.messages.size() - 1).sender);
    }

    // the quiz and poll server: the test's API server, as the app's quiz_server setting
    private void pointQuizServer() {
        String url = server.url("/").toString();
        ChatDatabase.instance.setStringSetting("quiz_server", url.substring(0, url.length() - 1));
        AppController.instance.settings.loadFromStore();
    }

    @Test
    public void theEndOfEachPollOffersItsMatches() throws Exception {
        pointQuizServer();
        server.setDispatcher(new Dispatcher() { // a poll's session key names its poll; bruno matches in every poll
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String poll = request.getBody().clone().readUtf8().replaceAll(".*\"poll_id\":(\\d+).*", "$1");
                return new MockResponse().setBody(request.getPath().startsWith("/poll/session") ? "{\"data\":{\"skey\":\"P" + poll + "\"}}"
                        : request.getPath().startsWith("/poll/match") ? "{\"data\":{\"matches\":[{\"nick\":\"bruno\"}]}}" : "{}");
            }
        });
        final BaseVideoActivity screen = enterChannel("musica");
        for (int poll = 4; poll <= 6; poll++) {
            final String skey = "P" + poll;
            engine.receive("srv_privmsg", "{\"me\":\"\\u0001POLL SESSION {\\\"poll_id\\\":" + poll + "}\\u0001\",\"so\":\"quizbot\",\"cm\":1}");
            assertTrue(ApiServer.await(() -> screen.sessionManager != null && skey.equals(screen.sessionManager.skey)));
            final Dialog before = ShadowAlertDialog.getLatestDialog();
            engine.receive("srv_privmsg", "{\"me\":\"\\u0001POLL FINISH {\\\"poll_id\\\":" + poll + "}\\u0001\",\"so\":\"quizbot\",\"cm\":1}");
            assertTrue(skey, ApiServer.await(() -> ShadowAlertDialog.getLatestDialog() != before));

            ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_open_matches).performClick();
            Intent matches = shadowOf(screen).getNextStartedActivity();
            assertEquals(skey, matches.getStringExtra("EXTRA_SKEY"));
            Robolectric.buildActivity(MatchesActivity.class, matches).setup();
            assertNotNull(ApiServer.take(server, "GET", "/poll/match?skey=" + skey)); // the dialog's
            assertNotNull(ApiServer.take(server, "GET", "/poll/match?skey=" + skey)); // the matches screen's
        }
    }

    @Test
    public void aPollQuestionLocksTheScreenUpright() throws Exception {
        pointQuizServer();
        final BaseVideoActivity screen = enterChannel("musica");
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001POLL SESSION {\\\"poll_id\\\":6}\\u0001\",\"so\":\"quizbot\",\"cm\":1}");
        assertTrue(ApiServer.await(() -> screen.sessionManager.state == PollController.PollState.INITIALIZED));
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001POLL QUESTION {\\\"poll_id\\\":6,\\\"question_id\\\":1,\\\"seq\\\":1,"
                + "\\\"text\\\":\\\"Cor?\\\",\\\"options\\\":[\\\"azul\\\",\\\"verde\\\"]}\\u0001\",\"so\":\"quizbot\",\"cm\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("poll_view"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    public void theEndOfAPollWithoutASessionAsksNoMatches() throws Exception {
        pointQuizServer();
        enterChannel("musica");
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001POLL FINISH {\\\"poll_id\\\":6}\\u0001\",\"so\":\"quizbot\",\"cm\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ApiServer.take(server, "GET", "/poll/match"));
    }

    @Test
    public void theMatchesScreenWithoutAPollAsksNothing() throws Exception {
        pointQuizServer();
        assertTrue(Robolectric.buildActivity(MatchesActivity.class).setup().get().isFinishing());
        assertNull(ApiServer.take(server, "GET", "/poll/match"));
    }

    @Test
    public void aPollNeedingTheAgeSaysThatTheBirthDateIsMissing() throws Exception {
        pointQuizServer();
        enterChannel("musica");
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001POLL SESSION {\\\"poll_id\\\":6,\\\"requires\\\":[\\\"age\\\"]}\\u0001\",\"so\":\"quizbot\",\"cm\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        TextView missing = ShadowAlertDialog.getLatestDialog().findViewById(R.id.age_missing);
        assertEquals(View.VISIBLE, missing.getVisibility());
        assertEquals("Enter your birth date", missing.getText().toString());
        assertNull(ApiServer.take(server, "POST", "/poll/session")); // no session without the age
    }

    @Test
    public void theEventCommandShowsItsPanelWhoseAlarmButtonStoresTheEvent() throws Exception {
        BaseVideoActivity screen = enterChannel("musica");
        long time = System.currentTimeMillis() + 3600000;
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001EVENT {\\\"channel\\\":\\\"musica\\\",\\\"title\\\":\\\"Jornal\\\","
                + "\\\"time\\\":" + time + "}\\u0001\",\"so\":\"musicabot\",\"cm\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        View panel = screen.getSupportFragmentManager().findFragmentById(R.id.root).getView();
        assertEquals("Jornal", ((TextView) panel.findViewById(R.id.txt_title)).getText().toString());

        panel.findViewById(R.id.btn_create_alarm).performClick();
        assertEquals(time, shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs());
        CachedChannel stored = ChatDatabase.instance.getEventChannels().get(0);
        assertEquals("musica " + time, stored.channelName + " " + stored.eventTime);
    }

    @Test
    public void anEventCommandWithoutItsEventClosesItsPanel() throws Exception {
        BaseVideoActivity screen = enterChannel("musica");
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001EVENT\\u0001\",\"so\":\"musicabot\",\"cm\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.getSupportFragmentManager().findFragmentById(R.id.root) instanceof ChannelEventFragment);
    }

    @Test
    public void banMuteAndDeleteOfTheChatReachTheEngine() {
        ChannelChatFragment chat = (ChannelChatFragment) enterChannel("musica").chatFragment;
        chat.banUser("eve");
        chat.setUserMuted("musica", "frank", true);
        chat.sendDeleteCommand(java.util.Arrays.asList(11L, 12L));
        assertTrue(engine.calls.toString(), engine.calls.contains("requestSetChannelMode musica +b eve!*@*")
                && engine.calls.contains("requestChannelSetChatMuteUsers musica frank true")
                && engine.calls.contains("sendPrivateMessage room DELMESSAGES #musica 11 12"));
    }

    @Test
    public void theChatShowsNoNameOnABotsMessage() throws Exception {
        ChannelChatFragment chat = (ChannelChatFragment) enterChannel("musica").chatFragment;
        engine.receive("srv_enter_channel", "{\"c\":\"musica\",\"co\":0,\"vu\":0}");
        engine.receive("srv_privmsg", "{\"me\":\"Pergunta 1\",\"so\":\"quizbot\",\"cm\":1,\"u\":33554432}");
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = chat.messageAdapter.getView(chat.messages.size() - 1, null, chat.messageList).findViewById(R.id.txt_message);
        assertEquals("Pergunta 1", text.getText().toString().trim());
    }

    @Test
    public void aBanOfTheMemberMenuKicksOnceAndSilenciarDoesNot() throws Exception {
        BaseVideoActivity screen = enterChannel("musica");
        engine.receive("srv_enter_channel", "{\"c\":\"musica\",\"co\":0,\"vu\":0}");
        engine.receive("srv_channel_modes", "{\"c\":\"musica\",\"m\":\"+w alice\"}");
        engine.receive("srv_userlist", "[{\"n\":\"alice\"},{\"n\":\"eve\"},{\"n\":\"frank\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        AudienceFragment audience = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudienceFragment) audience = (AudienceFragment) fragment;
        }
        member(audience, "eve", 7);
        member(audience, "frank", 5);
        assertEquals(engine.calls.toString(), 1, java.util.Collections.frequency(engine.calls, "requestKick eve"));
        assertTrue(engine.calls.toString(), engine.calls.contains("requestSetChannelMode musica +b frank!*@*")
                && !engine.calls.contains("requestKick frank"));
    }

    // an item of a member's options menu (its row's options button)
    static void member(AudienceFragment audience, String nick, int item) {
        for (int i = 0; i < audience.adapter.getCount(); i++) {
            if (!((ChannelListItem) audience.adapter.getItem(i)).key.equals(nick)) continue;
            audience.adapter.getView(i, null, audience.listView).findViewById(R.id.btn_options).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        }
    }

    @Test
    public void aQuizCommandOfTheChannelStartsItsQuiz() throws Exception {
        pointQuizServer();
        enterChannel("musica");
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001QUIZ SESSION {\\\"quiz_id\\\":7}\\u0001\",\"so\":\"quizbot\",\"cm\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest session = ApiServer.take(server, "POST", "/quiz/session");
        assertTrue(session.getBody().readUtf8().contains("\"quiz_id\":7"));
    }

    // the channel's playlist screen, opened from the channel screen, the playlist service listing two files
    private MyPlaylistActivity openPlaylist() throws Exception {
        BaseVideoActivity screen = enterChannel("musica");
        screen.findViewById(R.id.btn_cls_playlist).performClick();
        MyPlaylistActivity playlist = Robolectric.buildActivity(MyPlaylistActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        engine.receive("srv_privmsg", "{\"me\":\"LISTFILES " + lastCall("PLAYLISTS LISTFILES ").split(" ")[4]
                + " [{\\\"id\\\":\\\"f1\\\",\\\"name\\\":\\\"beach.mp4\\\",\\\"duration\\\":30,\\\"order\\\":1},"
                + "{\\\"id\\\":\\\"f2\\\",\\\"name\\\":\\\"intro.mp4\\\",\\\"order\\\":2}]\",\"so\":\"playlistsrv\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        return playlist;
    }

    @Test
    public void thePlaylistAsksThePlaylistServiceAndListsItsAnswer() throws Exception {
        MyPlaylistActivity playlist = openPlaylist();
        String state = lastCall("PLAYER GET ");
        assertTrue(engine.calls.toString(), lastCall("PLAYLISTS LISTFILES ").contains(" musica active")
                && state != null && state.endsWith(" musica "));
        assertEquals(2, playlist.playlist.size());
        assertEquals("beach.mp4", playlist.playlist.get(0).url);
    }

    @Test
    public void aDraggedFileTakesTheOrderOfTheSetfileAnswer() throws Exception {
        MyPlaylistActivity playlist = openPlaylist();
        // beach.mp4 dragged below intro.mp4: the SETFILE answer, as ADDFILE's, gives the file under "file"
        DynamicListView rows = playlist.listView;
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        float below = rows.getChildAt(1).getTop() + 1;
        rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, below, 0));
        rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, below, 0));
        engine.receive("srv_privmsg", "{\"me\":\"SETFILE " + lastCall("PLAYLISTS SETFILE ").split(" ")[4]
                + " {\\\"version\\\":3,\\\"file\\\":{\\\"id\\\":\\\"f1\\\",\\\"order\\\":2}}\",\"so\":\"playlistsrv\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("intro.mp4 1, beach.mp4 2", playlist.playlist.get(0).url + " " + playlist.playlist.get(0).order
                + ", " + playlist.playlist.get(1).url + " " + playlist.playlist.get(1).order);
    }

    @Test
    public void aLibraryFileIsAddedToThePlaylist() throws Exception {
        // a library file added: ADDFILE names only the file, with no playlist version
        MyMediaLibraryListActivity library = openLibrary();
        engine.receive("srv_privmsg", "{\"me\":\"LIST " + lastCall("FILES LIST ").split(" ")[4]
                + " [{\\\"id\\\":\\\"f3\\\",\\\"name\\\":\\\"party.mp4\\\"}]\",\"so\":\"playlistsrv\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        library.listView.getAdapter().getView(0, null, library.listView).findViewById(R.id.btn_unselected).performClick();
        String add = lastCall("PLAYLISTS ADDFILE ");
        assertTrue(add, add.endsWith(" :id=\"f3\" "));
    }

    @Test
    public void aLibraryAnswerThatIsNoListEndsTheLibrarysRefresh() throws Exception {
        MyMediaLibraryListActivity library = openLibrary();
        assertTrue(library.swipeRefresh.isRefreshing());
        engine.receive("srv_privmsg", "{\"me\":\"LIST " + lastCall("FILES LIST ").split(" ")[4]
                + " {}\",\"so\":\"playlistsrv\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(library.swipeRefresh.isRefreshing());
    }

    // the media library, opened from the playlist's menu to add files to it
    private MyMediaLibraryListActivity openLibrary() throws Exception {
        MyPlaylistActivity playlist = openPlaylist();
        shadowOf(playlist).clickMenuItem(R.id.btn_menu_add_playlist);
        return Robolectric.buildActivity(MyMediaLibraryListActivity.class,
                shadowOf(playlist).getNextStartedActivity()).setup().get();
    }

    // the last command sent to the playlist service that starts with these words
    private String lastCall(String words) {
        String last = null;
        for (String call : engine.calls) {
            if (call.startsWith("sendPrivateMessage playlistsrv " + words)) last = call;
        }
        return last;
    }

    @Test
    public void backOnTheChannelScreenWithNoPanelOpenLeavesIt() {
        BaseVideoActivity screen = enterChannel("musica");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharingTheScreenAloneShowsNoCameraAndWithTheCameraShowsIt() {
        BaseVideoActivity screen = enterChannel("musica");
        screen.setTxMode(BaseVideoActivity.ShareMode.SCREEN);
        screen.screenPermission.onPermissionGranted();
        assertFalse(screen.cameraOverlay);
        screen.setTxMode(BaseVideoActivity.ShareMode.SCREEN_CAMERA);
        screen.cameraSwitchPermission.onPermissionGranted();
        assertTrue(screen.cameraOverlay);
    }

    @Test
    public void theChannelsYouTubePlaylistReachesThePlayer() throws Exception {
        BaseVideoActivity screen = enterChannel("musica");
        engine.receive("srv_channel_modes", "{\"c\":\"musica\",\"m\":\"+C\",\"list\":[{\"m\":\"C\",\"mp\":"
                + "\"{\\\"yt\\\":{\\\"f\\\":1,\\\"v\\\":[{\\\"u\\\":\\\"!abc123\\\",\\\"n\\\":\\\"Praia\\\"}]}}\"}]}");
        shadowOf(Looper.getMainLooper()).idle();
        VideoFragment video = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoFragment) video = (VideoFragment) fragment;
        }
        String page = shadowOf(video.youtubePlayer.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("videoId: 'abc123'"));
    }

    @Test
    public void aViewerKeepsTheOptionsPageButNotItsReportRow() throws Exception {
        BaseVideoActivity screen = enterChannel("musica");
        engine.receive("srv_channel_modes", "{\"c\":\"musica\",\"m\":\"+N\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View page = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelOptionsFragment) page = fragment.getView();
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.viewer_options_container).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.root_report).getVisibility());
        assertEquals(View.VISIBLE, ((View) page.findViewById(R.id.btn_exit).getParent()).getVisibility());
    }

    @Test
    public void anEmptyBufferTimeIsNotSet() {
        BaseVideoActivity screen = enterChannel("musica");
        int before = AppController.instance.settings.bufferTime;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof ChannelOptionsFragment)) continue;
            ((EditText) fragment.getView().findViewById(R.id.txt_buffer_time)).setText("");
            fragment.getView().findViewById(R.id.btn_buffer_time).performClick();
        }
        assertEquals(before, AppController.instance.settings.bufferTime);
    }

    @Test
    public void labsApplyFromTheChannelEntersItOnTheNewEngineOnceStarted() {
        BaseVideoActivity screen = enterChannel("musica");
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelOptionsFragment) fragment.getView().findViewById(R.id.btn_advanced_settings).performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LabsActivity labs = Robolectric.buildActivity(LabsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        labs.serverList.setSelection(labs.serverList.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        labs.sipServerInput.setText("irm.test.example");
        labs.sipPortInput.setText("5060");
        labs.findViewById(R.id.btn_apply).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(AppController.instance.core().looper).idle();
        ShadowMyEngine started = Shadow.extract(AppController.instance.core());
        assertEquals("[start irm.test.example:5060 alice, requestEnterChannel musica]", started.calls.toString());
    }

    @Test
    public void anOutgoingCallInvitesOnceItsChannelIsEntered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatDatabase.instance.setUserName("bob", "Bob");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the calling tone
        Intent chat = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class);
        chat.putExtra("EXTRA_TARGET_USER", "bob");
        MyPrivateMessageActivity activity = Robolectric.buildActivity(MyPrivateMessageActivity.class, chat).setup().get();
        activity.findViewById(R.id.btn_audio_call).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(CallActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        String channel = AppController.instance.channelName;
        assertTrue(engine.calls.toString(), engine.calls.contains("requestEnterChannel " + channel));

        engine.receive("srv_enter_channel", "{\"c\":\"" + channel + "\",\"co\":0,\"vu\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest invite = ApiServer.take(server, "POST", "/device/dev1/message");
        String body = invite.getBody().readUtf8();
        assertTrue(body, body.contains("\"type\":\"call\"") && body.contains("bob") && body.contains(channel)
                && body.contains("\"audio_only\":true"));
    }
}
