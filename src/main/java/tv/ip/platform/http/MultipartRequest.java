/*
 * Builds a Volley request whose body is a multipart form holding one file plus text fields, and
 * parses the reply into a JSONObject with "header" and "body" keys. buildMultipartEntity must fill
 * the builder before the queue asks for getBody, and getBody serializes the builder again on each
 * call. Delivery is left to subclasses that override deliverResponse, as HttpJsonClient does.
 */
package tv.ip.platform.http;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("NullableProblems")
public class MultipartRequest<T> extends Request
{
	/**
	 * One builder per request holds all parts; each build call reflects its current contents.
	 */
	protected MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();
	/** Charset for request. */
	protected static final String PROTOCOL_CHARSET = "utf-8";

	public MultipartRequest(int method, String url, Response.ErrorListener errorListener)
	{
		super(method, url, errorListener);
	}

	/**
	 * A positive duration adds a "duration" part; otherwise an "avatar" part set to "true" is
	 * added. hash becomes the boundary, and the file's MIME type is guessed from its name, falling
	 * back to application/octet-stream when unknown.
	 */
	public void buildMultipartEntity(File file, long duration, boolean recorded, String hash)
	{
		String path = file.getAbsolutePath();
		String mime = URLConnection.getFileNameMap().getContentTypeFor("file://" + path);
		Log.d("HTTP", "mime: " + mime);

		mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		mBuilder.setLaxMode().setBoundary(hash).setCharset(Charset.forName("UTF-8"));
		if (duration > 0) {
			mBuilder.addTextBody("duration", String.format("%d", duration),
					ContentType.create("text/plain"));
		} else {
			mBuilder.addTextBody("avatar", "true",
					ContentType.create("text/plain"));
		}
		if (recorded)
		{
			mBuilder.addTextBody("recordered", "true",
					ContentType.create("text/plain"));
		}
		mBuilder.addBinaryBody("file", file,
				mime == null ? ContentType.DEFAULT_BINARY : ContentType.create(mime), file.getName());
	}

	@Override
	public byte[] getBody() throws AuthFailureError
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			// An IOException is only logged, so whatever was written so far, possibly nothing, is
			// sent.
			mBuilder.build().writeTo(bos);
			Log.d("HTTP", bos.toString());
		}
		catch (IOException e)
		{
			VolleyLog.e("IOException writing to ByteArrayOutputStream bos, building the multipart request.");
		}

		return bos.toByteArray();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
	{
		try
		{
			Object body = new JSONObject();
			JSONObject result = new JSONObject();
			JSONObject headers = new JSONObject(response.headers);
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

			// An empty reply keeps an empty JSONObject body. Text starting with "{" is parsed as
			// an object and anything else as an array, so non-JSON text ends as a ParseError.
			if(json.length() > 0)
			{
				if(json.startsWith("{"))
				{
					body = new JSONObject(json);
				}
				else
				{
					body = new JSONArray(json);
				}
			}

			result.put("header", headers);
			result.put("body", body);

			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch(UnsupportedEncodingException e)
		{
			return Response.error(new ParseError(e));
		}
		catch(JSONException je)
		{
			return Response.error(new ParseError(je));
		}
	}

	@Override
	protected void deliverResponse(Object response)
	{
	}
}
