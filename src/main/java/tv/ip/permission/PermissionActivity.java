package tv.ip.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Invisible screen that asks the system for the permissions Permission.check() found missing,
 * shows the denied message (with a way to the app's settings) and calls the listener.
 */
public class PermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_DENIED_MESSAGE = "denied_message";
    public static final String EXTRA_CLOSE_TEXT = "denied_close_button_text";
    public static final String EXTRA_SETTING_BUTTON = "setting_button";
    public static final String EXTRA_SETTING_TEXT = "setting_button_text";
    public static final int REQ_CODE_PERMISSION_REQUEST = 10;
    public static final int REQ_CODE_REQUEST_SETTING = 20;

    /**
     * Set by Permission.check and cleared in permissionResult, so it is called at most once.
     */
    public static PermissionListener listener;

    public String[] permissions;
    public String deniedMessage;
    public String deniedCloseButtonText;
    public boolean hasSettingButton;
    public String settingButtonText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        deniedMessage = intent.getStringExtra(EXTRA_DENIED_MESSAGE);
        deniedCloseButtonText = intent.getStringExtra(EXTRA_CLOSE_TEXT);
        hasSettingButton = intent.getBooleanExtra(EXTRA_SETTING_BUTTON, false);
        settingButtonText = intent.getStringExtra(EXTRA_SETTING_TEXT);
        // After recreation the first request is already under way, so it is not repeated.
        if (savedInstanceState == null) {
            requestPermissions(permissions, REQ_CODE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the actual state rather than grantResults, which can be empty when the request is
        // interrupted.
        ArrayList<String> denied = getDeniedPermissions();
        if (denied.isEmpty()) {
            permissionResult(denied);
            return;
        }
        // With no denied message the denial is reported directly.
        if (deniedMessage == null || deniedMessage.isEmpty()) {
            permissionResult(denied);
            return;
        }
        showDeniedDialog(denied);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_REQUEST_SETTING) {
            // Back from settings, where the user may have granted some permissions; checked again.
            permissionResult(getDeniedPermissions());
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public ArrayList<String> getDeniedPermissions() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!Permission.hasPermission(this, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public void showDeniedDialog(final ArrayList<String> denied) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(deniedMessage)
                .setCancelable(false)
                .setNegativeButton(deniedCloseButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionResult(denied);
                    }
                });
        if (hasSettingButton) {
            builder.setPositiveButton(settingButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
                }
            });
        }
        builder.show();
    }

    public void permissionResult(ArrayList<String> denied) {
        PermissionListener l = listener;
        // Cleared before finishing so a later result cannot call it again.
        listener = null;
        finish();
        // No closing animation for the invisible screen.
        overridePendingTransition(0, 0);
        // Null when the result was already reported.
        if (l == null) {
            return;
        }
        if (denied.isEmpty()) {
            l.onPermissionGranted();
        } else {
            l.onPermissionDenied(denied);
        }
    }
}
