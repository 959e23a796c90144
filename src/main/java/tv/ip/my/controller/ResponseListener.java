/*
 * Adapts OkHttp callbacks into JSON results. A response becomes one JSONObject with a "header"
 * object of all headers and a "body" holding the parsed JSON array or object. Status 2xx and 3xx
 * go to onSuccess, while 4xx and up, parse errors and transport failures go to onError. The
 * request tag, which must be a NotificationType or null, is passed through to both so that a
 * single listener can tell its requests apart.
 */
package tv.ip.my.controller;

import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.Priority;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.platform.NotificationParams;

public abstract class ResponseListener<T> implements Callback {

	@Override
	public void onFailure(Call call, IOException e) {
		if(AppController.DEBUG) { Log.d("OKHTTPLOG", "ResponseListener - onFailure: " + e.getMessage()); }

		// Transport failures carry no response, and getCode() is 0 because the wrapping
		// constructor sets no code.
		onError(new ResponseError(e), null, (NotificationParams.NotificationType)call.request().tag());
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		ResponseBody body = response.body();
		Headers headers = response.headers();
		int code = response.code();
		NotificationParams.NotificationType notificationType = (NotificationParams.NotificationType)call.request().tag();

		String bodyString = "";

		if(body != null) {
			// The body can be read only once, so it is turned into a string here and reused for
			// logging, parsing and error reporting.
			bodyString = body.string();
		}

		if(AppController.DEBUG) { Log.d("OKHTTPLOG", "requestJsonObject: onResponse X-Sequence-Number: " + headers.get("X-Sequence-Number") + " response: " + bodyString); }

		int length = bodyString.length();

		JSONObject responseData = new JSONObject();
		JSONObject headerData = new JSONObject();

		// set the headers data
		for(int i = 0; i < headers.size(); i++){
			try{
				// JSONObject.put replaces existing keys, so for a repeated header name only the
				// last value is kept.
				headerData.put(headers.name(i), headers.value(i));
			}
			catch (JSONException e){
				e.printStackTrace();
			}
		}

		try{
			responseData.put("header", headerData);
		}
		catch (JSONException e){
			e.printStackTrace();
		}

		// set the body data
		try {
			if(length==0){
				responseData.put("body", new JSONObject());
			}
			else {
				// The type is chosen by the first character only: "[1,2]" becomes a JSONArray and
				// "{...}" a JSONObject. Anything else, including text with leading whitespace,
				// becomes an empty object.
				char firstChar = bodyString.charAt(0);

				if(firstChar=='['){
					responseData.put("body", new JSONArray(bodyString));
				}
				else if(firstChar=='{'){
					responseData.put("body", new JSONObject(bodyString));
				}
				else {
					responseData.put("body", new JSONObject());
				}
			}

			// The cast is unchecked, so T is expected to be a JSONObject or a supertype. Codes
			// below 200 reach neither callback.
			if(code >= 200 && code < 300) {
				onSuccess((T)responseData, notificationType);
			}
			else if(code >= 300 && code < 400) {
				onSuccess((T)responseData, notificationType);
			}
			else if(code >= 400) {
				if (AppController.DEBUG) {
					Log.e("OKHTTPLOG", "requestJsonObject: onError: " + code + " response: " + bodyString);
				}

				// On error statuses the raw body string, not the parsed wrapper, is passed as the
				// response.
				onError(new ResponseError(code, response.message(), bodyString), (T) bodyString, notificationType);
			}
		}
		catch (Exception e){
			if (AppController.DEBUG) {
				Log.e("OKHTTPLOG", "requestJsonObject: onError: " + code + " response: " + bodyString + " - " + e.getMessage());
			}

			if(Fabric.isInitialized()) {
				Crashlytics.logException(e);

				Crashlytics.log(Priority.HIGH.ordinal(), "OKHTTPLOG", e.getMessage());
			}

			// This catch also receives exceptions thrown by onSuccess itself, so a failing success
			// handler ends in onError with a null response.
			onError(new ResponseError(code, response.message(), bodyString), null, notificationType);
		}
	}


	public abstract void onSuccess(T response, NotificationParams.NotificationType notificationType) throws JSONException;
	/**
	 * The default is a no-op, so subclasses that do not override it drop errors silently.
	 */
	public void onError(@Nullable ResponseError error, @Nullable T response, NotificationParams.NotificationType notificationType){}

}
