/*
 * Reads typed, nullable values from org.json objects, returning null when a key is missing or
 * holds JSON null. Type mismatches still throw JSONException from the underlying getters, except
 * in readBool, readUri and readDate, which log or drop unusable values and return null. Date
 * parsing goes through FormatHelper's ISO 8601 format, and timestamps reuse readLong.
 */
package tv.ip.platform.util;

import android.net.Uri;
import androidx.annotation.Nullable;
import android.util.Log;
import android.webkit.URLUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper
{
    private static final String TAG = "JsonHelper";

    @Nullable
    public static String readString(JSONObject obj, String key) throws JSONException
    {
        // isNull is true both for an absent key and for JSON null, so neither reaches the throwing
        // getter.
        return obj.isNull(key) ? null : obj.getString(key);
    }

    @Nullable
    public static Integer readInt(JSONObject obj, String key) throws JSONException
    {
        return obj.isNull(key) ? null : obj.getInt(key);
    }

    @Nullable
    public static Float readFloat(JSONObject obj, String key) throws JSONException
    {
        // Read as double and narrowed, so precision beyond float is lost.
        return obj.isNull(key) ? null : (float) obj.getDouble(key);
    }

    @Nullable
    public static Double readDouble(JSONObject obj, String key) throws JSONException
    {
        return obj.isNull(key) ? null : obj.getDouble(key);
    }

    @Nullable
    public static Long readLong(JSONObject obj, String key, boolean zeroAsNull) throws JSONException
    {
        if (obj.isNull(key))
            return null;
        long ret = obj.getLong(key);
        // With zeroAsNull, 0 counts as absent, e.g. {"t":0} gives null while {"t":5} gives 5.
        return zeroAsNull && ret == 0 ? null : ret;
    }

    /* Boolean is allowed to be read from int (0 is false) or true/false */
    @Nullable
    public static Boolean readBool(JSONObject obj, String key) throws JSONException
    {
        if (obj.isNull(key))
            return null;

        Object value = obj.get(key);
        // An integral JSON number arrives as Integer, so 2 gives true; values such as 1.0 or
        // "true" fall through to the warning.
        if (value instanceof Integer)
            return (Integer) value != 0;
        if (value instanceof Boolean)
            return (Boolean) value;

        Log.w(TAG, "Invalid conversion to boolean. Expected true, false, 0 or int." +
              "Got: " + value);
        return null;
    }

    @Nullable
    public static Uri readUri(JSONObject obj, String key) throws JSONException
    {
        if (obj.isNull(key))
            return null;
        String v = obj.getString(key);
        // Strings that URLUtil does not accept as a URL come back as null rather than being
        // parsed.
        return !URLUtil.isValidUrl(v) ? null : Uri.parse(v);
    }

    /* If a field is null or empty, this function returns null instead, in order to avoid
     * ParseException. */
    @Nullable
    public static Date readDate(JSONObject obj, String key) throws JSONException
    {
        if (obj.isNull(key))
            return null;
        String ret = obj.getString(key);
        // Empty strings would fail to parse, so they count as absent.
        if (ret.isEmpty())
            return null;
        try
        {
            return FormatHelper.fromISOFormat(ret);
        } catch (ParseException e)
        {
            Log.w(TAG, "Error parsing date. Expected ISO8601, got: `" + ret + "`");
            return null;
        }
    }

    @Nullable
    public static Date readTimestamp(JSONObject obj, String key) throws JSONException
    {
        // Epoch milliseconds; zero counts as no timestamp.
        Long ret = readLong(obj, key, true);
        return ret == null ? null : new Date(ret);
    }

    public static boolean stringKeyEquals(JSONObject obj, String key, String value) throws JSONException
    {
        String keyValue = readString(obj, key);
        // A missing or null key equals only a null value; otherwise String.equals decides, so the
        // match is case-sensitive.
        return keyValue == null ? value == null : keyValue.equals(value);
    }
}
