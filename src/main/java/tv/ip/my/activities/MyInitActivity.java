/*
 * Routes a launch to the right screen from AppController's shared phase and session state, then
 * finishes itself. A launcher MAIN intent landing on an existing task, with the phase not UNKNOW,
 * is simply dropped. An initialized app starts its services, then opens main if signed in, resumes
 * a saved session, or starts the main class in a fresh task. An uninitialized app opens main
 * directly.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.util.Logger2;

import tv.ip.mano.R;

public class MyInitActivity extends AppCompatActivity {

    public AppController appState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uri);

        // Lets this screen appear over the lock screen; the session-resume path clears the flags
        // again.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Log.d("INITLOG","MyInitActivity: isTaskRoot: " + this.isTaskRoot());

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        Log.d("INITLOG", "MyInitActivity: intentAction: " + intentAction);
        appState = AppController.instance;
        AppController.AppPhase currentState = appState.phase;
        Log.d("INITLOG","MyInitActivity: getCurrentState: " + currentState);


        // For example, a launcher tap while this activity sits above others in a live task
        // finishes at once and leaves the existing screens as they are.
        if(!this.isTaskRoot() && currentState != AppController.AppPhase.UNKNOW
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
            Log.d("INITLOG","MyInitActivity: finish");
            finish();
            return;
        }

        if(appState.isInitialized()){
            appState.initServices();

            if(appState.isSignedIn()){
                appState.openMain(MyInitActivity.this);
                finish();
                return;
            }
            else {
                if(appState.hasSavedSession(this)){
                    appState.resumeSession(this);
                    getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    appState.pendingDeepLink = null;
                }
                else {
                    // A channel is read from "SIP_CHANNEL" only when "SINGLE_AUTH_EXTRA" is
                    // present. Both null and the literal text "null" are ignored, so
                    // pendingChannel keeps its earlier value.
                    String channel = null;
                    if (getIntent().hasExtra("SINGLE_AUTH_EXTRA")) {
                        channel = getIntent().getStringExtra("SIP_CHANNEL");
                    }
                    if(channel != null && !channel.equalsIgnoreCase("null")){
                        AppController.instance.pendingChannel = channel;
                    }
                    try {
                        Intent startMain = new Intent(MyInitActivity.this, AppSettings.getMainClass());
                        // NEW_TASK with CLEAR_TASK starts the main class in a fresh task with
                        // nothing beneath it. A failure is logged, and this screen still finishes.
                        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(startMain);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.d(e);
                    }
                }
                finish();
                return;
            }
        }

        // Reached only when the controller is not initialized; main opens without initServices.
        appState.openMain(MyInitActivity.this);
        finish();
    }
}
