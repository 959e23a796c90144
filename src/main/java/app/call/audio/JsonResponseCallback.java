/*
 * Adapts OkHttp callbacks into JSON success and error callbacks for subclasses. A response body is
 * read once as text, wrapped with the headers into a header/body object and routed by status code,
 * while transport failures go straight to onError with no data. The request tag must be a
 * ChatNotification.NotificationType; it is passed through so one callback can tell which request
 * it answers.
 */
package app.call.audio;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ChatNotification;

public abstract class JsonResponseCallback<T> implements Callback {

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		ResponseBody responseBody = response.body();
		Headers headers = response.headers();
		int statusCode = response.code();
		// The cast runs outside the try below, so a request tagged with another type makes
		// onResponse throw instead of reaching either callback.
		ChatNotification.NotificationType notificationType = (ChatNotification.NotificationType) call.request().tag();
		String responseStr = responseBody != null ? responseBody.string() : "";
		if (AppController.DEBUG) {
			Log.d("OKHTTPLOG", "requestJsonObject: onResponse X-Sequence-Number: " + headers.get("X-Sequence-Number") + " response: " + responseStr);
		}
		int contentLength = responseStr.length();
		JSONObject data = new JSONObject();
		JSONObject headersJson = new JSONObject();
		for (int i = 0; i < headers.size(); i++) {
			try {
				// Repeated header names overwrite each other, so only the last value of each name
				// is kept.
				headersJson.put(headers.name(i), headers.value(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			data.put("header", headersJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			Object body;
			if (contentLength == 0) {
				body = new JSONObject();
			} else {
				body = null;
				char firstChar = responseStr.charAt(0);
				// Only the first character decides the parse: a body starting with whitespace or
				// plain text becomes an empty object, and malformed JSON throws into the catch
				// below.
				switch (firstChar) {
					case '[':
						body = new JSONArray(responseStr);
						break;
					case '{':
						body = new JSONObject(responseStr);
						break;
					default:
						body = new JSONObject();
						break;
				}
			}
			data.put("body", body);
			// 2xx and 3xx both count as success; 1xx codes call neither callback.
			if ((statusCode >= 200 && statusCode < 300) || (statusCode >= 300 && statusCode < 400)) {
				this.onSuccess((T) data, notificationType);
			} else if (statusCode >= 400) {
				if (AppController.DEBUG) {
					Log.e("OKHTTPLOG", "requestJsonObject: onError: " + statusCode + " response: " + responseStr);
				}
				this.onError(
						new ApiException(statusCode, response.message(), responseStr),
						(T) responseStr,
						notificationType);
			}
		} catch (Exception e) {
			// Parse errors and exceptions thrown by onSuccess end here, so the subclass gets no
			// onError for them.
			if (AppController.DEBUG){
				Log.e("OKHTTPLOG", "requestJsonObject: onError: " + statusCode + " response: " + responseStr + " - " + e.getMessage());
			}
			try{
				FirebaseCrashlytics.getInstance().recordException(e);
			} catch (Exception ignored) {}
		}
	}


	@Override
	public void onFailure(Call call, IOException e) {
		if (AppController.DEBUG) {
			Log.e("OKHTTPLOG", "ResponseListener - onFailure: " + e.getMessage());
		}
		this.onError(new ApiException(e), null,
				(ChatNotification.NotificationType) call.request().tag());
	}


	public abstract void onSuccess(T data, ChatNotification.NotificationType type) throws JSONException;

	public void onError(ApiException error, T data, ChatNotification.NotificationType type) {
	}

}
