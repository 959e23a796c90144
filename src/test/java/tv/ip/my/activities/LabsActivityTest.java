package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.storage.ChatDatabase;
import app.wallet.WalletManagerTest;
import okhttp3.mockwebserver.MockWebServer;
import tv.ip.mano.R;
import tv.ip.my.PlatformAuth;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class LabsActivityTest {

    @Test
    public void savingUserDefinedServersWritesThemToTheSettings() throws Exception {
        ApiServer.signIn("{}");
        LabsActivity activity = Robolectric.buildActivity(LabsActivity.class).setup().get();

        activity.serverList.setSelection(activity.serverList.getCount() - 1); // "Escolher manualmente"
        shadowOf(Looper.getMainLooper()).idle();
        activity.sipServerInput.setText("irm.test.example");
        activity.sipPortInput.setText("5060");
        activity.masServerInput.setText("https://mas.test.example");
        activity.quizServerInput.setText("https://quiz.test.example");
        activity.contentServerInput.setText("https://static.test.example");

        activity.findViewById(R.id.btn_apply).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ChatDatabase db = ChatDatabase.instance;
        assertEquals("irm.test.example", db.getStringSetting("sip_server"));
        assertEquals(Integer.valueOf(5060), db.getIntSetting("irm_server_port_key"));
        assertEquals("https://mas.test.example", db.getStringSetting("mas_server"));
        assertEquals("https://quiz.test.example", db.getStringSetting("quiz_server"));
        assertEquals("https://static.test.example", db.getStringSetting("content_server_key"));
        assertEquals(Long.valueOf(AppController.ServerType.USER_DEFINED.ordinal()), db.getLongSetting("server_type_key"));
    }

    @Test
    public void savingWithAnEmptyPortKeepsTheServerOnTheDefaultPort() throws Exception {
        ApiServer.signIn("{}");
        LabsActivity activity = Robolectric.buildActivity(LabsActivity.class).setup().get();
        activity.serverList.setSelection(activity.serverList.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.sipServerInput.setText("irm.test.example");
        activity.sipPortInput.setText("");

        activity.findViewById(R.id.btn_apply).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("irm.test.example", ChatDatabase.instance.getStringSetting("sip_server"));
        assertEquals(Integer.valueOf(AppSettings.defaultSipPort), ChatDatabase.instance.getIntSetting("irm_server_port_key"));
    }

    @Test
    public void applyStartsTheEngineOnTheNewServerAndTheRequestsGoToTheNewApiServer() throws Exception {
        WalletManagerTest.signInAndLoadWallet(); // the wallet's client is built on the old API server
        MockWebServer api = new MockWebServer();
        api.start();
        LabsActivity activity = Robolectric.buildActivity(LabsActivity.class).setup().get();
        activity.serverList.setSelection(activity.serverList.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.sipServerInput.setText("irm.test.example");
        activity.sipPortInput.setText("5060");
        activity.masServerInput.setText(api.url("/").toString().replaceAll("/$", ""));
        activity.findViewById(R.id.btn_apply).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        assertEquals("[start irm.test.example:5060 alice]", engine.calls.toString());
        AccountOptionsActivity options = Robolectric.buildActivity(AccountOptionsActivity.class).setup().get();
        AccountOptionsActivityTest.changePassword(options, "secret", "novaSenha1");
        assertNotNull(ApiServer.take(api, "POST", "/device/dev1/set"));
        AppController.instance.getWallet().refresh(null); // as the session's confirmation loads it
        assertNotNull(ApiServer.take(api, "GET", "/ledger/account/"));
        ActivityController<PlatformAuth> auth = Robolectric.buildActivity(PlatformAuth.class); // a family app's sign-in
        shadowOf(auth.get()).setCallingActivity(new ComponentName("tv.ip.sibling", "tv.ip.sibling.Main"));
        auth.setup();
        assertNotNull(ApiServer.take(api, "GET", "/realms"));
        LabsActivity again = Robolectric.buildActivity(LabsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(api.url("/").toString().replaceAll("/$", ""), again.masServerInput.getText().toString());
        api.shutdown();
    }
}
