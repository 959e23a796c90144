/*
 * Static helpers that turn values into display or transport strings: ISO 8601 timestamps through
 * one shared formatter, hex byte dumps, readable byte sizes and Brazilian phone numbers. It also
 * builds a launch intent for an installed player app, taking the channel name from a URL and
 * passing credentials as extras. That path relies on SysInfo having been initialised with a
 * context.
 */
package tv.ip.platform.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatHelper
{
    private static final String TAG = "FormatHelper";

    protected static final Locale locale = Locale.getDefault();
    protected static final String PATTERN_ISO8601 = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * The Z letter writes and expects a numeric offset without a colon, such as +0000; other
     * offset forms fail to parse.
     */
    protected static final DateFormat isoFormat = new SimpleDateFormat(PATTERN_ISO8601, locale);
    /**
     * Captures the value after channel= up to the next & or #, e.g. "play?channel=news&hd=1" gives
     * "news".
     */
    protected static final Pattern channelUrlPattern = Pattern.compile("channel=([^&#]+)");

    @Nullable
    public static String getIPTVChannel(String url)
    {
        Matcher m = channelUrlPattern.matcher(url);
        if (!m.find())
            return null;
        return m.group(1);
    }

    @Nullable
    public static Intent getIPTVIntent(Context context, @NonNull String playerPackage, String channelUrl, String login,
                                       String deviceId, String password)
    {
        // Checked first, so a missing player returns null before any URL parsing or intent lookup.
        if (!SysInfo.isPackageInstalled(playerPackage))
        {
            Log.w(TAG, playerPackage + " not found");
            return null;
        }
        String channel = getIPTVChannel(channelUrl);
        if (channel == null)
        {
            Log.e(TAG, String.format("Could not find channel: %s", channelUrl));
            return null;
        }

        // Extras are added to the package's own launch intent, so the player reads the credentials
        // and channel on start.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(playerPackage);
        i.putExtra("SINGLE_AUTH_EXTRA", true);
        i.putExtra("SIP_NICKNAME", login);
        i.putExtra("SIP_DEVICE_ID", deviceId);
        i.putExtra("SIP_PASSWORD", password);
        i.putExtra("SIP_CHANNEL", channel);

        return i;
    }

    public static String toISOFormat(Date date)
    {
        return isoFormat.format(date);
    }

    public static Date fromISOFormat(String dateStr) throws ParseException
    {
        return isoFormat.parse(dateStr);
    }

    public static String getDateTimeISO()
    {
        return isoFormat.format(new Date());
    }

    public static String bytesToString(byte[] bytes)
    {
        StringBuilder result = new StringBuilder();
        // Each byte becomes two hex digits, negatives included, since %02x formats a byte as
        // unsigned, e.g. {0x0a, (byte) 0xff} gives "0AFF".
        for (byte b : bytes)
            result.append(String.format("%02x", b));
        return result.toString().toUpperCase();
    }

    /**
     * Returns a human-readable byte count
     *
     * @param bytes Byte count to convert
     * @param si    if true, it uses 1000 as base. Otherwise, it uses 1024
     * @return Human readable byte count (ex. 1.2 kB)
     */
    @SuppressLint("DefaultLocale")
    public static String getSizeReadable(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // exp is the largest power of unit not above bytes, e.g. 1500000 with SI gives a log ratio
        // of about 2.18, so exp 2, prefix M and "1.5 MB"; in binary mode the prefix gets an i,
        // giving "1.4 MiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Gets a human-readable byte count, by using SI (factor 1000)
     * See getSizeReadable(long, boolean)
     *
     * @param bytes Byte count to convert
     * @return Human readable byte count (ex. 1.2 kB)
     */
    public static String getSizeReadable(long bytes)
    {
        return getSizeReadable(bytes, true);
    }

    @Nullable
    public static String phoneWithAreaCode(String p)
    {
        String digits;
        // The region form assumes Brazilian numbers; older releases fall back to the device's
        // formatting rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            digits = PhoneNumberUtils.formatNumber(p, "BR");
        else
            digits = PhoneNumberUtils.formatNumber(p);
        if (digits == null || digits.length() == 0)
            return null;
        // Keeps only digits and square brackets. For "+55 11 98765-4321" this gives
        // "5511987654321", whose 13 digits lose the country code below, leaving "11987654321".
        digits = digits.replaceAll("[^0-9\\[\\]]", "");
        // Strip country code if found
        if (digits.length() >= 12 && digits.charAt(0) != '0')
            digits = digits.substring(2);
        // Strip leading 0
        if (digits.length() > 1 && digits.charAt(0) == '0')
            digits = digits.substring(1);
        // Accept only numbers that include the area code
        if (digits.length() >= 10 && digits.length() <= 11)
            return digits;
        else
            return null;
    }

    /**
     * Expects the 10 or 11 digit result of phoneWithAreaCode and splits off the two-digit area
     * code, e.g. "11987654321" gives "55-11-987654321".
     */
    public static String phoneMAS(String p)
    {
        return String.format("55-%s-%s", p.substring(0, 2), p.substring(2));
    }
}
