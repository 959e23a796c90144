package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.time.Duration;

import app.call.audio.AppController;
import app.chat.ui.WebViewFragment;
import app.storage.UserConfDb;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {

    ActivityController<MyMainActivity> screen;
    MyMainActivity main;

    @Before
    public void setUp() {
        UserConfDb.instance.addUser("maria", "dev-1", "secret");
        AppController.instance.settings.serverInfo = UserConfDb.instance.getActiveUser();
        screen = Robolectric.buildActivity(MyMainActivity.class).setup();
        main = screen.get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    // what the channel, friend and class lists send when an item is tapped
    Intent enterChannel(String channel) {
        Intent request = new Intent("REQUEST_ENTER_CHANNEL");
        request.putExtra("EXTRA_CHANNEL", channel);
        LocalBroadcastManager.getInstance(main).sendBroadcast(request);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aConversationsLinkShowsTheConversationsTabOnce() {
        // what MyUriActivity keeps for a "conversations" link
        main.getSharedPreferences("MyIPTVPrefsFile", 0).edit().putBoolean("open_conversations", true).apply();
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.tabLayout.getSelectedTabPosition());

        main.tabLayout.getTabAt(0).select();
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void callChannelsOpenTheCallScreen() {
        Intent next = enterChannel("maria-joao-g");
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("EXTRA_GROUP_CALL", false));
        assertFalse(enterChannel("maria-joao-c").getBooleanExtra("EXTRA_GROUP_CALL", true));
    }

    @Test
    public void accountItemOfTheDrawerOpensTheAccountOptions() {
        main.findViewById(R.id.btn_account).performClick();
        assertEquals(AccountOptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // an item of the option menu of a tab, with that tab shown
    Intent menuItem(int tab, int item) {
        main.tabLayout.getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void newGroupOfTheConversationsTabOpensTheGroupProfileWithNoExtras() {
        Intent next = menuItem(2, R.id.menu_new_group);
        assertEquals(MyGroupProfileActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
    }

    @Test
    public void findPeopleOfTheFriendsTabOpensTheUserSearch() {
        assertEquals(MySearchUserList.class.getName(), menuItem(1, R.id.menu_find_people).getComponent().getClassName());
    }

    // the drawer's phone state item, allowed
    void allowPhoneState() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.findViewById(R.id.btn_phone_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneStateOfTheDrawerAllowedReachesTheSponsor() {
        allowPhoneState();
        assertFalse(AppController.instance.sponsorController.phoneStatePermissionDenied);
    }

    // the services of a start with the saved account (engine, sponsor), on the tests' API server
    MockWebServer startServices() throws Exception {
        MockWebServer server = ApiServer.start();
        AppController.instance.initServices();
        shadowOf(AppController.instance.core().looper).idle(); // the engine's thread has initialised it
        return server;
    }

    @Test
    public void onWifiTheEngineSessionSaysTheSponsorIsOff() throws Exception {
        // the API server names the sponsor of operator 724/05; the app asks once it may read the SIM
        MockWebServer server = startServices();
        final String sponsor = "{\"irm_server\":\"irm.sponsor.example\",\"irm_port\":5060,\"mas_server\":\""
                + server.url("/").toString() + "\",\"static_content\":\"https://static.sponsor.example\"}";
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(sponsor);
            }
        });
        allowPhoneState();
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(main.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("724").setMnc("05").buildSubscriptionInfo());
        assertTrue(ApiServer.await(() -> AppController.instance.sponsorController.sponsorServer != null));

        // the phone moves to wifi, and the engine starts again (the app back from the background)
        shadowOf(main.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause();
        AppController.instance.backgroundTask.run();
        screen.resume();
        shadowOf(AppController.instance.core().looper).idle();

        Bundle session = FirebaseAnalytics.instance.events.get("IrmConnect");
        assertEquals("wifi", session.getString("network_state"));
        assertEquals("false", session.getString("datami_state"));
        server.shutdown();
    }

    @Test
    public void aContactTypingReadsSoInTheConversationsTab() throws Exception {
        startServices();
        main.tabLayout.getTabAt(2).select();
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        engine.receive("srv_privmsg", "{\"me\":\"bom dia\",\"so\":\"bob\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        engine.receive("srv_privmsg", "{\"me\":\"\\u0001TYPING START\\u0001\",\"so\":\"bob\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView row = main.conversationsTab.listView.getChildAt(0).findViewById(R.id.listSubText);
        assertEquals(main.getString(R.string.typing), row.getText().toString());
    }

    @Test
    public void theWebTabsSecurePageLoadsNoPlainHttpContent() {
        AppController.instance.settings.webViewUrl = "https://web.test.example/";
        MyMainActivity withWeb = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        WebViewFragment web = null;
        for (Fragment tab : withWeb.getSupportFragmentManager().getFragments()) {
            if (tab instanceof WebViewFragment) web = (WebViewFragment) tab;
        }
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.webView.getSettings().getMixedContentMode());
    }
}
