package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.util.ArraySet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.analytics.database.FactDatabase;
import tv.ip.analytics.database.FactModelEntity;
import tv.ip.analytics.model.Fact;
import tv.ip.mano.R;
import tv.ip.my.activities.MyRegistrationActivity.RegistrationStep;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class AccountOptionsActivityTest {

    @Test
    public void changedPasswordIsKeptForTheAccountAndItsRequests() throws Exception {
        // Every request gets a plain {} answer, so the password change succeeds.
        ApiServer.signIn("{}");
        AccountOptionsActivity activity = Robolectric.buildActivity(AccountOptionsActivity.class).setup().get();
        AlertDialog dialog = changePassword(activity, "secret", "novaSenha1");

        assertTrue(ApiServer.await(() -> !dialog.isShowing()));
        // The new password has to replace the stored token and the device key that signs later
        // requests; checking only one would miss a half-applied change.
        assertEquals("novaSenha1", UserConfDb.instance.getActiveUser().token);
        assertEquals("novaSenha1", AppController.instance.notificationController.deviceKey);
    }

    @Test
    public void aWrongCurrentPasswordSignsTheRequestAndTheRefusalIsShown() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        // the API's signature: SHA1 of the password; the server refuses one made with the typed wrong password
        final String wrong = "SHA1 " + String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("naoSei".getBytes())));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the request signed with the wrong password gets 401; every other request
                // succeeds.
                return new MockResponse().setResponseCode(wrong.equals(request.getHeader("X-Authorization")) ? 401 : 200).setBody("{}");
            }
        });
        AccountOptionsActivity activity = Robolectric.buildActivity(AccountOptionsActivity.class).setup().get();
        AlertDialog dialog = changePassword(activity, "naoSei", "trocada99");

        String refused = activity.getString(R.string.invalid_password_message);
        assertTrue(ApiServer.await(() -> shows(dialog.getWindow().getDecorView(), refused)));
        // On a refusal the dialog stays open and the token stays the "secret" that signIn stored.
        assertTrue(dialog.isShowing());
        assertEquals("secret", UserConfDb.instance.getActiveUser().token);
    }

    @Test
    public void logoutForgetsTheAnalyticsFactsOfThatUser() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        FactDatabase database = FactDatabase.instance;
        SupportSQLiteDatabase sql = database.getOpenHelper().getWritableDatabase();
        // Model 1 belongs to dev1, the signed-in user; model 2 belongs to dev2 and must survive
        // the logout.
        sql.execSQL("INSERT INTO fact_model_entity (fact_model_id, user_id, fact, bucket_interval, expires, dimensions, metrics, auth_token) "
                + "VALUES (1, 'dev1', 'watch', 60, 0, '', 'views', ''), (2, 'dev2', 'listen', 60, 0, '', 'views', '')");
        ArraySet<String> metrics = new ArraySet<>();
        metrics.add("views");
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        String[] facts = {"watch", "listen"};
        for (int model = 1; model <= 2; model++) {
            // Each model gets one fact row. incrementMetric writes on the IO dispatcher, so the
            // rows show up later, not at once.
            new Fact(new FactModelEntity(model, "", facts[model - 1], 60, 0, new ArraySet<String>(), metrics, ""), database, scope, 30, 0)
                    .incrementMetric("views", 1);
        }
        // An empty where clause counts every fact row; both writes must land before logout, or the
        // deletion check proves nothing.
        assertTrue(ApiServer.await(() -> count(sql, "") == 2));

        AccountOptionsActivity activity = Robolectric.buildActivity(AccountOptionsActivity.class).setup().get();
        activity.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Logout deletes only the rows of the signed-in user's model.
        assertTrue(ApiServer.await(() -> count(sql, " WHERE model_id = 1") == 0));
        assertEquals(1, count(sql, " WHERE model_id = 2"));
        // This class has no @After, so the test shuts its own server down.
        server.shutdown();
    }

    @Test
    public void logoutStopsTheEngine() throws Exception {
        ApiServer.signIn("{}");
        // The shadow is taken before logout, while the engine started at sign-in is still the
        // current one.
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        // The session has to have started first, so that the later zero shows it ended rather than
        // never began.
        assertTrue(ApiServer.await(() -> AppController.instance.getAnalytics().sessionStart > 0));
        AccountOptionsActivity activity = Robolectric.buildActivity(AccountOptionsActivity.class).setup().get();
        activity.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(ApiServer.await(() -> engine.calls.contains("stop")));
        assertEquals(0, AppController.instance.getAnalytics().sessionStart); // its IRM session ended
    }

    @Test
    public void aNewAccountMadeAfterALogoutStartsItsOwnEngine() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        AccountOptionsActivity activity = Robolectric.buildActivity(AccountOptionsActivity.class).setup().get();
        activity.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout must be complete before the dispatcher changes, or its requests would get
        // registration answers.
        assertTrue(ApiServer.await(() -> !AppController.instance.isLoggedIn()));

        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The registration id, reg-7, ties the first answer to the confirm path; every
                // other path gets the profile.
                return new MockResponse().setBody(path.equals("/registration") ? "{\"id\":\"reg-7\"}"
                        : path.equals("/registration/reg-7/confirm") ? "{\"nick\":\"\",\"device_id\":\"dev-9\",\"password\":\"pw-9\"}"
                        : "{\"nick\":\"maria_s\",\"name\":\"Maria S\"}");
            }
        });
        ChatDatabase.instance.setStringSetting("accepted_terms_version", "rev-5");
        MyRegistrationActivity registration = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        registration.phoneDdiInput.setText("55");
        registration.phoneRegisterInput.setText("11987654321");
        registration.phoneRegisterBtn.performClick();
        assertTrue(ApiServer.await(() -> registration.currentStep == RegistrationStep.SMS_CONFIRM));
        registration.smsCodeInput.setText("4321");
        registration.smsConfirmBtn.performClick();
        assertTrue(ApiServer.await(() -> registration.currentStep == RegistrationStep.LOADING));
        // The switch from LOADING to CREATE_ACCOUNT is posted with a delay; 500 ms of looper time
        // is enough for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(RegistrationStep.CREATE_ACCOUNT, registration.currentStep);
        registration.registerNick.setText("maria_s");
        registration.registerName.setText("Maria S");
        registration.registerPassword.setText("senha1");
        registration.findViewById(R.id.registerNext).performClick();
        assertTrue(ApiServer.await(() -> registration.currentStep == RegistrationStep.CREATE_PROFILE));
        // The picker's answer is in milliseconds since the epoch.
        registration.onDateSet(631152000000L); // the birth date picker's answer
        registration.genderSpinner.setSelection(2);
        registration.findViewById(R.id.registerNext2).performClick();
        assertTrue(ApiServer.await(() -> registration.currentStep == RegistrationStep.INVITATION_CODE));
        registration.findViewById(R.id.registerFinish).performClick();

        // After the logout, core() can be null until the new account starts; the engine must start
        // with the registered nick maria_s.
        assertTrue(ApiServer.await(() -> AppController.instance.core() != null
                && ((ShadowMyEngine) Shadow.extract(AppController.instance.core())).calls.contains("start mano-server.service.example:15000 maria_s")));
    }

    /**
     * The where clause is appended as it is, so it must start with a space; "" counts all rows.
     */
    static int count(SupportSQLiteDatabase sql, String where) {
        try (Cursor cursor = sql.query("SELECT COUNT(*) FROM fact_entity" + where)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Searches the whole view tree, depth first, for a TextView whose text is exactly this string.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    // the change-password dialog of the account options, filled in and confirmed
    static AlertDialog changePassword(AccountOptionsActivity activity, String current, String changed) {
        activity.findViewById(R.id.btn_change_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> edits = editTexts(dialog.getWindow().getDecorView(), new ArrayList<EditText>());
        // editTexts gives the fields in layout order: current password, new password,
        // confirmation; both new fields get the same value.
        edits.get(0).setText(current);
        edits.get(1).setText(changed);
        edits.get(2).setText(changed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Collects EditTexts depth first in child order, the order that changePassword relies on.
     */
    static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
