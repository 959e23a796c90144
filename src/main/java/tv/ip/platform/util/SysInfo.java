/*
 * Answers device and environment questions, such as network state, debuggable build, ARC runtime
 * and installed packages, from a context held in a static field. init must run before any method
 * that reads that field, or they fail with a NullPointerException; isARC and launchStore do not
 * use it.
 */
package tv.ip.platform.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

public class SysInfo
{
    /**
     * Set only by init; every later lookup uses whatever context was stored last.
     */
    private static Context context;

    public static void init(Context context)
    {
        SysInfo.context = context;
    }

    private static NetworkInfo getNetworkInfo()
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected()
    {
        NetworkInfo ni = getNetworkInfo();
        // A null active network means no connection.
        return ni != null && ni.isConnected();
    }

    public static boolean isConnectedCellular()
    {
        NetworkInfo ni = getNetworkInfo();
        return ni != null && ni.isConnected() &&
                ni.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isDebuggable()
    {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isARC()
    {
        // True only when both brand and manufacturer equal "chromium" exactly, case included.
        return Build.BRAND.equals("chromium") && Build.MANUFACTURER.equals("chromium");
    }

    public static boolean isPackageInstalled(String packagename)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            // Only existence matters; the returned info is discarded and a missing package shows
            // up as the exception.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Uses the passed context, not the stored one; startActivity throws if no installed app
     * handles the market: URI.
     */
    public static void launchStore(Context context, String packageName)
    {
        Uri marketUri = Uri.parse("market://details?id="+packageName);
        context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
    }
}
