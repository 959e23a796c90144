package tv.ip.platform.http;

import androidx.annotation.Nullable;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONException;

/**
 * Callbacks for one request. Only onSuccess is required. onError logs by default, and the other
 * callbacks do nothing. tag is passed back unchanged so callers can tell requests apart.
 */
public abstract class ResponseListener<T>
{
	/**
	 * Called on request Success
	 * @param response T
	 * @throws JSONException throws JSON exception
	 */
	public abstract void onSuccess(T response, final int tag) throws JSONException;

	/**
	 * Called if you want handle code-specific cases
	 * @param error VolleyError
	 */
	public void onHttpError(VolleyError error, final int tag) { }

	/**
	 * Called if you want handle error-specific cases
	 * ie.: Application logic errors
	 * @param error VolleyError
	 */
	public void onAppError(final T error, final int tag) { }

	/**
	 * Called on network errors
	 * @param error VolleyError
	 */
	public void onNetworkError(VolleyError error) { }

	/**
	 * Called on server errors
	 * @param error VolleyError
	 */
	public void onServerError(VolleyError error) { }

	/**
	 * Called on normal errors
	 * @param error VolleyError
	 */
	public void onError(@Nullable VolleyError error, @Nullable Object extra, final int tag)
	{
		// error and extra are appended with no separator. When both are null, only the heading is
		// logged.
		String message = "Request Error:\n";
		if(error != null)
		{
			message += error.toString();
		}

		if(extra != null)
		{
			message += extra.toString();
		}
		Log.e("HTTP", message);
	}

	/**
	 * Called when request started
	 * @param method int
	 * @param body Object
	 * @param path String
	 */
	public void onRequestStarted(int method, String path, Object body, final int tag)
	{
	}
}
