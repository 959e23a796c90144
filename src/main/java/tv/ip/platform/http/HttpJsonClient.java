/*
 * Wraps a Volley request queue to send JSON requests to a configurable host and to hand results to
 * a ResponseListener. Every public verb method funnels into the synchronized request method. That
 * method builds the full URL and a fresh header map, then queues a JsonRequest subclass that turns
 * any reply into a JSONObject with "header" and "body" keys. Host, user agent and authorization
 * header are read when a request is made, so setHost and setAuthorizationHeader affect only later
 * requests. A static counter feeds the X-Sequence-Number header and is shared by all instances,
 * and getErrorListener sorts failures of both JSON and multipart requests into listener callbacks.
 */
package tv.ip.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({
		"unused",
		"SameParameterValue",
		"FieldCanBeLocal",
		"WeakerAccess"})
public class HttpJsonClient
{
	private static final String TAG = "HTTP";

	private final RequestQueue queue;
	private final DefaultRetryPolicy retryPolicy;

	// Static counter shared by all instances; getHeaders increments it when no sequence value is
	// passed, and generateHash increments it when asked to prefix it.
	private static int sequenceNumber;

	private String userAgent;
	private String host;
	private String authorizationHeader;

	@SuppressWarnings("ConstantConditions")
	public HttpJsonClient(final Context context, final String userAgent, final String host)
	{
		this.host = host;
		this.userAgent = userAgent;
		this.queue = Volley.newRequestQueue(context);
		// Each request waits up to 30000 ms and is retried once, with the default backoff
		// multiplier lengthening the timeout for the retry.
		this.retryPolicy = new DefaultRetryPolicy(
				1000 * 30,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	// Hashes formula into the X-Authorization value: the 20 SHA-1 bytes become 40 uppercase hex
	// digits after "SHA1 ". On any exception, including a null formula, the previous header value
	// stays in place.
	public void setAuthorizationHeader(final String formula)
	{
		try
		{
			// getBytes uses the platform default charset, so for non-ASCII input the digest
			// depends on that charset.
			byte[] formulaEncoded = MessageDigest.getInstance("SHA-1").digest(formula.getBytes());

			StringBuilder result = new StringBuilder();
			for(byte item : formulaEncoded)
			{
				result.append(String.format("%02x", item));
			}

			authorizationHeader = String.format("SHA1 %s", result.toString().toUpperCase());
		}
		catch(NoSuchAlgorithmException ignored)
		{
			Log.e(TAG, "Missing SHA-1 algorithm");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clearQueue()
	{
		// The filter accepts every request, so everything currently held by the queue is
		// cancelled.
		queue.cancelAll(new RequestQueue.RequestFilter()
		{
			@Override
			public boolean apply(Request<?> request)
			{
				return true;
			}
		});
	}

	// Only get returns the X-Sequence-Number that was sent, or an empty string when the URL is
	// invalid; the other verb methods drop it.
	public String get(final String path, ResponseListener listener, final int tag)
	{
		return request(Request.Method.GET, path, null, listener, tag);
	}

	public void post(final String path, JSONObject body, ResponseListener listener, final int tag)
	{
		request(Request.Method.POST, path, body, listener, tag);
	}

	// The first argument is sent verbatim as the X-Sequence-Number header instead of the
	// counter-based value.
	public void post(String sequenceNumber, final String path, JSONObject body, ResponseListener listener,
					 final int tag)
	{
		request(Request.Method.POST, sequenceNumber, path, body, listener, tag);
	}

	public void post(final String path, JSONArray body, ResponseListener listener, final int tag)
	{
		request(Request.Method.POST, path, body, listener, tag);
	}

	public void put(final String path, JSONObject body, ResponseListener listener, final int tag)
	{
		request(Request.Method.PUT, path, body, listener, tag);
	}

	public void put(final String path, JSONArray body, ResponseListener listener, final int tag)
	{
		request(Request.Method.PUT, path, body, listener, tag);
	}

	public void patch(final String path, JSONObject body, ResponseListener listener, final int tag)
	{
		request(Request.Method.PATCH, path, body, listener, tag);
	}

	public void delete(final String path, ResponseListener listener, final int tag)
	{
		request(Request.Method.DELETE, path, null, listener, tag);
	}

	private String request(final int method, final String path, final Object body, ResponseListener listener,
						   final int tag)
	{
		return request(method, null, path, body, listener, tag);
	}

	// A non-null formula is used verbatim as X-Sequence-Number, and that header value is returned.
	// Synchronized on the instance so one call's header map and counter step are not interleaved
	// with another request call on this client.
	private synchronized <T> String request(final int method, final String formula, final String path,
											final Object body, final ResponseListener<T> listener,
											final int tag)
	{
		final String url = createCompleteURL(host, path);
		// An invalid URL ends the call with "" and no listener callback at all, not even onError.
		if(url == null)
		{
			return "";
		}
		// The same map is captured by the request's getHeaders and by the response listener, so
		// the sequence number logged on response matches the one sent.
		final Map<String, String> headers = getHeaders(formula);

		Response.Listener responseListener = new Response.Listener<T>()
		{
			@Override
			public void onResponse(T response)
			{
				Log.d("http", "requestJsonObject: onResponse X-Sequence-Number: " + headers.get("X-Sequence-Number"));

				// A JSONException thrown by the caller's onSuccess is reported through
				// onServerError, so handler parsing failures don't escape response delivery.
				try
				{
					listener.onSuccess(response, tag);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					Log.e(TAG, "JSON decode error:\n" + response.toString());
					listener.onServerError(new ServerError());
				}
			}
		};

		String bodyString = body == null ? null : body.toString();
		JsonRequest request = new JsonRequest<T>(method, url, bodyString, responseListener,
				getErrorListener(listener, tag))
		{
			@Override
			public Map<String, String> getHeaders()
			{
				return headers;
			}
			@Override
			public String getBodyContentType()
			{
				return HttpJsonClient.getBodyContentType();
			}
			@SuppressWarnings("unchecked")
			@Override
			protected Response<T> parseNetworkResponse(NetworkResponse response)
			{
				// The result is a JSONObject holding the response headers under "header" and the
				// parsed body under "body", cast to T without a check.
				String contentLength = response.headers.get("Content-Length");
				JSONObject jsonResponse = new JSONObject();
				Object bodyObj = new JSONObject();
				JSONObject headerObj = new JSONObject(response.headers);

				try
				{
					jsonResponse.put("header", headerObj);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}

				// A declared length of "0" skips decoding and yields an empty JSONObject body.
				if(contentLength != null && contentLength.equals("0"))
				{
					try
					{
						jsonResponse.put("body", bodyObj);
						return Response.success((T) jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}

				try
				{
					// Decodes with the charset named in Content-Type, defaulting to UTF-8.
					String jsonString =
							new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

					// The first character picks the parser: "{" gives a JSONObject, "[" a
					// JSONArray, and anything else, including empty text, keeps the empty
					// JSONObject body, discarding non-JSON text.
					switch(jsonString.isEmpty() ? ' ' : jsonString.charAt(0))
					{
						case '{':
							bodyObj = new JSONObject(jsonString); break;
						case '[':
							bodyObj = new JSONArray(jsonString); break;
						default:
							jsonResponse.put("body", bodyObj); break;
					}

					jsonResponse.put("body", bodyObj);

					return Response.success((T) jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
				}
				catch(ClassCastException e)
				{
					// Malformed JSON or an unknown charset becomes a ParseError, which reaches the
					// listener through getErrorListener.
					return Response.error(new ParseError(e));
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
		};

		request.setRetryPolicy(retryPolicy);

		// onRequestStarted runs on the calling thread before the request is queued.
		listener.onRequestStarted(method, url, body, tag);

		Log.d("http", "requestJsonObject: X-Sequence-Number: " + headers.get("X-Sequence-Number") + " method: " +
				method + " url: " + url + " body: " + (body != null ? body.toString() : "") +" tag: " + tag);

		queue.add(request);

		return headers.get("X-Sequence-Number");
	}

	// Sends file as a multipart form. URL checks and error handling match request, but nothing is
	// returned and success goes straight to listener.onSuccess with the header/body JSONObject
	// built by MultipartRequest.
	public void requestMultipart(final int method, final String path, File file, long duration, boolean recorded,
								 final ResponseListener listener, final int tag)
	{
		final String url = createCompleteURL(host, path);
		if(url == null)
		{
			return;
		}

		MultipartRequest request = new MultipartRequest(method, url, getErrorListener(listener, tag))
		{
			@Override
			public Map<String, String> getHeaders()
			{
				// Each call to getHeaders(null) increments the counter, so every header fetch
				// carries a new X-Sequence-Number. Content-Type is removed so that
				// getBodyContentType supplies the multipart type with its boundary.
				Map<String, String> headers = HttpJsonClient.this.getHeaders(null);
				if(headers.containsKey("Content-Type"))
				{
					headers.remove("Content-Type");
				}

				Log.d("http", "getHeaders: " + headers);

				return headers;
			}

			@Override
			public String getBodyContentType()
			{
				// Builds the entity again only to read its Content-Type, which carries the
				// boundary set in buildMultipartEntity.
				return mBuilder.build().getContentType().getValue();
			}

			@Override
			protected void deliverResponse(Object response)
			{
				try
				{
					listener.onSuccess(response, tag);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		};

		request.setRetryPolicy(retryPolicy);
		// A random 32-character string from generateHash becomes the multipart boundary; this has
		// to run before the queue calls getBody.
		request.buildMultipartEntity(file, duration, recorded, generateHash(32, false));
		// The listener receives an empty JSONObject as the body, since the multipart content is
		// not JSON.
		listener.onRequestStarted(method, url, new JSONObject(), tag);

		queue.add(request);
	}

	// Calls exactly one category callback, then onError. NetworkError goes to onNetworkError; a
	// missing response, or a status below 400 or from 500 up, goes to onServerError; only 400 to
	// 499 reach onHttpError. So a 404 goes to onHttpError and a 503 to onServerError.
	final Response.ErrorListener getErrorListener(final ResponseListener listener, final int tag)
	{
		return new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				try
				{
					// networkResponse is null for failures without a reply, which throws here and
					// is only printed.
					Log.d(TAG, "onErrorResponse: " + error.networkResponse.statusCode);
				}
				catch(Exception ignored)
				{
					ignored.printStackTrace();
				}

				try
				{
					if(error instanceof NetworkError)
					{
						listener.onNetworkError(error);
					}
					else if(error.networkResponse == null || error.networkResponse.statusCode < 400 ||
							error.networkResponse.statusCode >= 500)
					{
						listener.onServerError(error);
					}
					else
					{
						listener.onHttpError(error, tag);
					}
					listener.onError(error, null, tag);
				}
				catch(Exception ignored)
				{
					// If a category callback throws, onError still runs from this catch.
					listener.onError(error, null, tag);
				}
			}
		};
	}

	@SuppressLint("DefaultLocale")
	private Map<String, String> getHeaders(final String formula)
	{
		HashMap<String, String> headers = new HashMap<>();

		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		headers.put("User-Agent", userAgent);
		if(formula == null)
		{
			// With no formula, the value is the counter followed directly by the current time in
			// milliseconds, e.g. counter 7 and time 12345 give "712345".
			headers.put("X-Sequence-Number", String.format(Locale.ENGLISH, "%d%d", sequenceNumber++, System.currentTimeMillis()));
		}
		else
		{
			headers.put("X-Sequence-Number", formula);
		}

		// X-Authorization is sent only once setAuthorizationHeader has succeeded at least once.
		if(authorizationHeader != null)
		{
			headers.put("X-Authorization", authorizationHeader);
		}

		return headers;
	}

	private String createCompleteURL(final String host, final String path)
	{
		// Spaces in path become '+', then host and path are joined with no separator, so one of
		// them must supply the slash. A result URLUtil rejects is logged and returned as null.
		String url = host + path.replace(' ', '+');
		if(URLUtil.isValidUrl(url))
		{
			return url;
		}
		else
		{
			Log.e(TAG, "Malformed URL: " + url);
			return null;
		}
	}

	private static String getBodyContentType()
	{
		return "application/json";
	}

	// Returns the first size characters of the uppercased Base64 of size random bytes; 32 bytes
	// encode to 44 characters, of which 32 are kept. With addSequenceNumber the counter and a dash
	// are prefixed, as in "7-" followed by the characters.
	@SuppressLint("DefaultLocale")
	private static synchronized String generateHash(int size, boolean addSequenceNumber)
	{
		Random random = new Random();
		byte[] bytes = new byte[size];
		random.nextBytes(bytes);

		String hash = Base64.encodeToString(bytes, Base64.DEFAULT);
		if(addSequenceNumber)
		{
			return String.format("%d-%s", sequenceNumber++, hash.toUpperCase().substring(0,size));
		}
		else
		{
			return String.format("%s", hash.toUpperCase().substring(0,size));
		}
	}
}
