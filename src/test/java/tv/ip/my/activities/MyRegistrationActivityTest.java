package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import app.call.audio.AppController;
import app.call.audio.UserAccount;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import tv.ip.my.activities.MyRegistrationActivity.RegistrationStep;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class MyRegistrationActivityTest {

    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void phoneNumberIsRegisteredAndTheSmsCodeConfirmed() throws Exception {
        ChatDatabase.instance.setStringSetting("accepted_terms_version", "rev-5");
        // Marks the terms as accepted so no terms screen is started here; the started-activity
        // queue then begins with the tutorial and the main screen.
        final MyRegistrationActivity activity = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        // Responses are served in the order they are queued: the registration answer first, whose
        // id reg-7 must then appear in the confirm path, then the confirm answer with the account.
        server.enqueue(new MockResponse().setBody("{\"id\":\"reg-7\"}"));
        server.enqueue(new MockResponse().setBody("{\"nick\":\"maria\",\"device_id\":\"dev-9\",\"password\":\"pw-9\"}"));

        activity.phoneDdiInput.setText("55");
        activity.phoneRegisterInput.setText("11987654321");
        activity.phoneRegisterBtn.performClick();

        RecordedRequest register = ApiServer.take(server);
        assertEquals("POST", register.getMethod());
        assertEquals("/registration", register.getPath());
        JSONObject body = new JSONObject(register.getBody().readUtf8());
        // The country code and the number are joined as "+" code, a space, then the number.
        assertEquals("+55 11987654321", body.getString("phone"));
        assertEquals("sms", body.getString("provider_type"));

        ApiServer.await(() -> activity.currentStep == RegistrationStep.SMS_CONFIRM);
        assertEquals(RegistrationStep.SMS_CONFIRM, activity.currentStep);

        activity.smsCodeInput.setText("1234");
        activity.smsConfirmBtn.performClick();

        RecordedRequest confirm = ApiServer.take(server);
        assertEquals("POST", confirm.getMethod());
        assertEquals("/registration/reg-7/confirm", confirm.getPath());
        assertEquals("1234", new JSONObject(confirm.getBody().readUtf8()).getString("code"));

        // the account is saved with the server's device id and password, and the main screen signs with them
        ApiServer.await(() -> activity.currentStep == RegistrationStep.LOADING);
        // Lets the main looper run tasks delayed by up to 500 ms, so the account is saved and the
        // next screens are started before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        UserAccount account = UserConfDb.instance.getActiveUser();
        assertEquals("dev-9", account.userId);
        assertEquals("pw-9", account.token);
        shadowOf(activity).getNextStartedActivity();  // the tutorial, over the main screen
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyMainActivity.class.getName(), main.getComponent().getClassName());
        // Runs the work queued on the core's own looper before the main screen is built on it.
        shadowOf(AppController.instance.core().looper).idle();
        Robolectric.buildActivity(MyMainActivity.class, main).setup();
        RecordedRequest device = ApiServer.take(server, "GET", "/device/dev-9");
        assertNotNull(device);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("pw-9".getBytes());
        // A 20-byte SHA-1 gives 40 hex digits; "%040X" pads with leading zeros, which BigInteger
        // drops when a digest starts with zero bytes, and prints upper case.
        assertEquals("SHA1 " + String.format("%040X", new BigInteger(1, sha1)), device.getHeader("X-Authorization"));

        // the engine runs for the new account, without a restart: the channels tab's request goes out on it
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        // The whole call log is the failure message, so a miss shows what the engine did send.
        assertTrue(engine.calls.toString(), engine.calls.toString().contains("sendPrivateMessage css REALM_CHANNELS mano "));
    }

    @Test
    public void countryPickedInTheListFillsTheCountryCode() {
        MyRegistrationActivity activity = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.getNextStartedActivity();  // the terms screen of a first start

        activity.findViewById(tv.ip.mano.R.id.btn_select_country).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(MyCountryListActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The screen waits for the country under request code 1; receiveResult below answers that
        // code.
        assertEquals(1, picker.requestCode);

        MyCountryListActivity list = Robolectric.buildActivity(MyCountryListActivity.class, picker.intent).setup().get();
        int position = 0;
        while (!"PT".equals(list.adapter.getItem(position).iso)) position++;
        // No view is passed; the row's position is also given as its id.
        list.listView.performItemClick(null, position, position);

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        // 351 is Portugal's calling code.
        assertEquals(351, result.getIntExtra("code", 0));
        assertEquals("PT", result.getStringExtra("iso"));

        shadow.receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals("351", activity.phoneDdiInput.getText().toString());
        // The selector shows the name the list returned, so this holds in any locale.
        assertEquals(result.getStringExtra("name"), activity.phoneCountrySelector.getText().toString());
    }

    @Test
    public void aCountrySearchTypedWithACapitalFindsTheCountry() throws Exception {
        MyCountryListActivity list = Robolectric.buildActivity(MyCountryListActivity.class).setup().get();
        list.searchInput.setText("Portugal");
        // The filter may apply after setText returns, so the test waits for the count.
        assertTrue(ApiServer.await(() -> list.adapter.getCount() == 1));
        assertEquals("PT", list.adapter.getItem(0).iso);
    }

    @Test
    public void theCodeOfTheRegistrationSmsFillsTheSmsStep() throws Exception {
        final MyRegistrationActivity activity = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        server.enqueue(new MockResponse().setBody("{\"id\":\"reg-8\"}"));
        activity.phoneDdiInput.setText("55");
        activity.phoneRegisterInput.setText("11987654321");
        activity.phoneRegisterBtn.performClick();
        ApiServer.await(() -> activity.currentStep == RegistrationStep.SMS_CONFIRM);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The code 4321 sits inside free text, so the receiver has to pick it out of the message.
        sms.putExtra("pdus", new Object[]{deliverPdu("Welcome to Mano. Enter 4321 to start.")});
        sms.putExtra("format", "3gpp");
        // Sent as an ordered broadcast, as the system delivers SMS_RECEIVED; idling the main
        // looper then runs the receiver.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("4321", activity.smsCodeInput.getText().toString());
    }

    // an SMS-DELIVER PDU as the radio hands it on: no SMSC, sender 1234, UCS-2 text
    static byte[] deliverPdu(String text) throws Exception {
        // UCS-2 text is two bytes per character: the 37-character message below is 74 bytes.
        byte[] body = text.getBytes("UTF-16BE");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The final header byte is the text length in bytes, so text over 127 characters no longer
        // fits it.
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
                0x52, 0x21, 0x11, 0x40, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.write(body);
        return pdu.toByteArray();
    }
}
