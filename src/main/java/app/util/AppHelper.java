package app.util;

import android.content.Context;

import java.io.File;

import app.call.audio.AppController;

// Helpers of the account options screen (AccountOptionsActivity): removing the cached files and the data
// the app keeps between starts in its preferences (MyIPTVPrefsFile: pending actions, last channel password).
public class AppHelper {

    public static final AppHelper instance = new AppHelper();

    /**
     * Depth first, because a folder is deleted only once it is empty. It stops at the first
     * failure, leaving the rest, and returns false for null.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // list() gives null when the folder can't be read; the delete below is still tried.
            if (children != null) {
                for (String child : children) {
                    if (!deleteDir(new File(dir, child))) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    public static void clearStoredData() {
        // Clears the whole file, including every choice stored by ShareCheckListener.
        AppController.instance.context.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
