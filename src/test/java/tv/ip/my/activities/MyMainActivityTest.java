package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.call.audio.AppController;
import app.storage.UserConfDb;
import tv.ip.mano.R;

@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {

    MyMainActivity main;

    @Before
    public void setUp() {
        UserConfDb.instance.addUser("maria", "dev-1", "secret");
        AppController.instance.settings.serverInfo = UserConfDb.instance.getActiveUser();
        main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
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

    @Test
    public void phoneStateOfTheDrawerAllowedReachesTheSponsor() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.findViewById(R.id.btn_phone_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppController.instance.sponsorController.phoneStatePermissionDenied);
    }
}
