package tv.ip.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;

/**
 * Checks Android permissions and asks the user for the missing ones through
 * a PermissionActivity, then tells the PermissionListener the outcome.
 */
public class Permission {
    public Context context;
    public PermissionListener listener;
    public String[] permissions;
    public boolean hasSettingButton;
    public String deniedMessage;
    public String deniedCloseButtonText;
    public String settingButtonText;
    public Class<? extends PermissionActivity> activityClass = PermissionActivity.class;

    public Permission(Context context) {
        this.context = context;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the permission for this process's own pid and uid.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public Permission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public Permission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Permission setGotoSettingButton(boolean hasSettingButton) {
        this.hasSettingButton = hasSettingButton;
        return this;
    }

    public Permission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    // the confirm button of the rationale dialog; no rationale message is set, so that dialog is not shown
    public Permission setRationaleConfirmText(String rationaleConfirmText) {
        return this;
    }

    public Permission setDeniedCloseButtonText(String deniedCloseButtonText) {
        this.deniedCloseButtonText = deniedCloseButtonText;
        return this;
    }

    public Permission setSettingMsgButton(String settingButtonText) {
        this.settingButtonText = settingButtonText;
        return this;
    }

    public Permission setActivityClass(Class<? extends PermissionActivity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        // setPermissions must be called first; a null array throws here.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        // With everything granted the listener runs at once and no screen is opened.
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // The listener is handed over through a static field; a second check before the first ends
        // replaces it.
        PermissionActivity.listener = listener;
        Intent intent = new Intent(context, activityClass);
        // Only the missing permissions are requested.
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        intent.putExtra(PermissionActivity.EXTRA_DENIED_MESSAGE, deniedMessage);
        intent.putExtra(PermissionActivity.EXTRA_CLOSE_TEXT, deniedCloseButtonText);
        intent.putExtra(PermissionActivity.EXTRA_SETTING_BUTTON, hasSettingButton);
        intent.putExtra(PermissionActivity.EXTRA_SETTING_TEXT, settingButtonText);
        // Needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
