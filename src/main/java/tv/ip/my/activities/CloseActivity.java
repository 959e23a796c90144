package tv.ip.my.activities;

import android.app.Activity;
import android.os.Bundle;

// Started by SwitchUserTask once the services are stopped: closes every screen of the task
public class CloseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes this activity and those below it in the task that share its affinity.
        finishAffinity();
    }
}
