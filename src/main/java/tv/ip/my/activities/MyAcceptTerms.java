/*
 * Makes the user accept the terms of use before going on, and records the accepted revision. The
 * revision and terms URL come either from intent extras, which also mark the terms as updated, or
 * from a GET to the /terms endpoint that termsCallback handles. The agree button, or a RESULT_OK
 * from MyViewTerms opened with request code 1, calls acceptTerms. acceptTerms stores the revision
 * and finishes, or fetches the terms again if no revision is known yet. Back does not leave
 * directly; it asks the user to stay or to close with result code 999.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import okhttp3.Request;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification;
import app.util.Logger2;
import app.util.ProgressDialogManager;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class MyAcceptTerms extends BaseActivity {

    public static final int DEFAULT_REQUEST_CODE = 0;

    public String termsUrl;
    public String termsRevision;
    public boolean revisionUpdated = false;

    public JsonResponseCallback termsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so any read of these flags during the base onCreate
        // already sees false.
        autoUpdateLocation = false;
        requiresRegistration = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_terms);

        if(getIntent().getExtras() != null) {
            termsRevision = getIntent().getStringExtra("revision");
            termsUrl = getIntent().getStringExtra("url");
            // Only when both extras arrive is this an updated-terms case; that makes acceptTerms
            // return RESULT_OK and shows the notice dialog further down.
            if(termsRevision != null && termsUrl != null) {
                revisionUpdated = true;
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(AppController.getColor(this, R.color.splashColorBgStatusBar));
        }

        findViewById(R.id.terms_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showTermsIntent = new Intent(MyAcceptTerms.this, MyViewTerms.class);
                showTermsIntent.putExtra("url", termsUrl);
                // onActivityResult checks request code 1 to treat a RESULT_OK from the viewer as
                // acceptance.
                startActivityForResult(showTermsIntent, 1);
            }
        });

        findViewById(R.id.btn_terms_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTerms();
            }
        });

        ImageView bottomGradient = (ImageView)findViewById(R.id.bottom_screen_gradient);
        if(bottomGradient != null) {
            bottomGradient.setBackground(AppController.getGradientBackground(this));
        }

        termsCallback = new JsonResponseCallback() {
            @Override
            public void onSuccess(Object responseJson, ChatNotification.NotificationType notificationType) throws JSONException {
                JSONObject response = (JSONObject)responseJson;
                JSONObject body = response.getJSONObject("body");
                // On success the URL always comes from the app's string resource. The revision is
                // replaced only if the body has one, so a reply without it leaves termsRevision
                // unchanged.
                termsUrl = getString(R.string.terms_url);
                if(body.has("revision")) {
                    termsRevision = body.getString("revision");
                }
                Logger2.log("http", body.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the dialog work once the activity is finishing, since the reply
                        // can arrive after it closes.
                        if (isFinishing()) {
                            return;
                        }
                        dismissAuthDialog();
                    }
                });
            }

            @Override
            public void onError(ApiException e, Object responseJson, ChatNotification.NotificationType notificationType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        dismissAuthDialog();
                        // Kept in deprecatedDialog so later calls can dismiss it; pressing Ok
                        // retries the request.
                        deprecatedDialog = new AlertDialog.Builder(MyAcceptTerms.this)
                            .setTitle("Sem conexão")
                            .setMessage("Verifique sua conexão com a internet e tente novamente.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestTerms();
                                }
                            })
                            .show();
                    }
                });
            }
        };

        // Either value missing means the terms must be fetched; in the updated case both are set,
        // so no request is made.
        if(termsUrl == null || termsRevision == null) {
            requestTerms();
        }

        if(revisionUpdated) {
            // Dismisses any dialog still held before the reference is replaced by the update
            // notice.
            if(deprecatedDialog != null) {
                deprecatedDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage("Os termos uso foram atualizados. Para continuar utilizando o app  . . . .");
            builder.setNegativeButton("Ver os termos", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent showTermsIntent = new Intent(MyAcceptTerms.this, MyViewTerms.class);
                    showTermsIntent.putExtra("url", termsUrl);
                    startActivityForResult(showTermsIntent, 1);
                }
            });
            deprecatedDialog = builder.show();
        }
    }

    public final void requestTerms()
    {
        // Closes a progress dialog left from an earlier request before a new one opens.
        dismissAuthDialog();
        NotificationController notificationController = AppController.instance.notificationController;
        JsonResponseCallback callback = this.termsCallback;
        Request.Builder builder = new Request.Builder();
        ChatNotification.NotificationType notificationType = ChatNotification.NotificationType.NOTIFICATION_GET_TERMS;
        builder.url(notificationController.baseUrlFor(notificationType) + "/terms");
        builder.tag(notificationType);
        builder.headers(notificationController.defaultHeaders);
        // Each request takes the next sequence number from the notification controller in this
        // header.
        builder.header("X-Sequence-Number", notificationController.nextSequenceNumber());
        Request request = builder.build();
        // A builder with no method set sends a GET; if termsCallback is still null, the
        // controller's default callback gets the reply.
        notificationController.httpClient.newCall(request).enqueue(callback == null ? notificationController.defaultCallback : callback);
        // The progress dialog stays up while the request runs; both callbacks close it through
        // dismissAuthDialog.
        this.authDialogHolder = ProgressDialogManager.create(
                this,
                this,
                ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST,
                60000);
        ProgressDialogManager.show(this.authDialogHolder, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                this.acceptTerms();
            }
        }
    }

    public final void acceptTerms()
    {
        // Without a revision there is nothing to store, so the terms are fetched again and the
        // user has to agree once more.
        if(this.termsRevision != null) {
            ChatDatabase.instance.setStringSetting("accepted_terms_version", this.termsRevision);
            // RESULT_OK is set only in the updated-terms case; otherwise the caller gets the
            // default result.
            if(revisionUpdated) {
                setResult(RESULT_OK, new Intent());
            }
            finish();
        } else {
            requestTerms();
        }
    }

    @Override
    public void onBackPressed() {
        this.dismissAuthDialog();

        // Ok only closes this dialog and keeps the user here. The other button ends the screen
        // with result code 999, which the caller can tell apart from acceptance.
        this.deprecatedDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.need_accept_terms))
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    MyAcceptTerms.this.deprecatedDialog.cancel();
                }
            })
            .setNegativeButton("Encerrar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MyAcceptTerms.this.deprecatedDialog.cancel();
                    Intent returnIntent = new Intent();
                    setResult(999, returnIntent);
                    finish();
                }
            })
            .create();

        this.deprecatedDialog.show();
    }
}
