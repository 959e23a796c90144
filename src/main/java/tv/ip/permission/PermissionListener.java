package tv.ip.permission;

import java.util.ArrayList;

/**
 * Callback for a permission request, answered through one of its two methods.
 */
public interface PermissionListener {
    void onPermissionGranted();

    /**
     * Receives the names of the permissions that were refused.
     */
    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
