/*
 * Shows a web page in the inherited web view and routes its URL by host prefix. Internal hosts are
 * wrapped in a fixed https web-app URL and loaded with a Basic Authorization header built from the
 * login user and an upper-case hex SHA-1 of the password. Reward hosts go to an app chooser,
 * external hosts go to MyUriActivity, and anything else loads directly. Page script reaches
 * JsInterface to read the nick, close the screen or pick users, and the picked users come back
 * through onActivityResult, which sends pendingLink to each as a private chat message.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.call.audio.AppController;
import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.client.core.ui.WebBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class MyWebViewActivity extends WebBaseActivity
{
	/**
	 * Set at the end of onCreateOptionsMenu, so it is null until the menu is first created.
	 */
	public Menu optionsMenu;
	/**
	 * Starts from the ENABLE_CHAT intent extra and is forced true for internal hosts;
	 * onCreateOptionsMenu reads it to show or hide the chat item.
	 */
	public boolean chatEnabled;
	/**
	 * Holds link text between sendObject, which fills it before opening the user picker, and
	 * onActivityResult, which sends it to each chosen user.
	 */
	public String pendingLink = "";
	/**
	 * Entries are host prefixes, some with a path, matched with startsWith against the URL minus
	 * its scheme; all three sets are filled in onCreate.
	 */
	public Set<String> internalHosts = new HashSet<>();
	public Set<String> rewardHosts = new HashSet<>();
	public Set<String> externalHosts = new HashSet<>();

	@SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// There is nothing to show without a URL, so the activity closes at once.
		if(url == null)
		{
			finish();
			return;
		}
		// A URL that fails isAllowedUrl goes to login instead; the return skips host setup, the
		// script bridge and any load, so the host sets stay empty.
		if(!isAllowedUrl(url))
		{
			if(loggedIn)
				openLogin(url, true);
			else
				openLoginWithCallback(url, true, null);
			return;
		}

		// Hosts loaded inside the web view with authentication
		internalHosts.add("play.example/games");
		internalHosts.add("arcade.service.example");

		// Hosts opened in an external application
		rewardHosts.add("quiz.vendor.example");

		// Hosts handed over to MyUriActivity
		externalHosts.add("get.vendor.example");
		externalHosts.add("baixe.vendor.example");
		externalHosts.add("watch.vendor.example");
		externalHosts.add("assista.vendor.example");
		externalHosts.add("chat.vendor.example");
		externalHosts.add("call.vendor.example");
		externalHosts.add("videocall.vendor.example");

		chatEnabled = getIntent().getBooleanExtra("ENABLE_CHAT", false);
		// Passing false clears only the in-memory cache and keeps disk cache files.
		webView.clearCache(false);

		try
		{
			// Registered before any loadUrl so the first page can already reach the bridge under
			// this name; onDestroy removes it by the same name.
			webView.addJavascriptInterface(new JsInterface(this), "myiptvAppInterface");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		boolean internal = false;
		boolean reward = false;
		boolean external = false;

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		scheme = scheme == null ? "http" : scheme;
		scheme += "://";
		String host = url.replace(scheme, "").toLowerCase();

		for(String item : internalHosts)
		{
			if(host.startsWith(item))
			{
				internal = true;
				break;
			}
		}

		// Checks run in priority order: reward only when not internal, external only when neither
		// matched, so at most one flag ends true.
		if(!internal)
		{
			for(String item : rewardHosts)
			{
				if(host.startsWith(item))
				{
					reward = true;
					break;
				}
			}

			if(!reward)
			{
				for(String item : externalHosts)
				{
					if(host.startsWith(item))
					{
						external = true;
						break;
					}
				}
			}
		}

		if(internal)
		{

			Uri.Builder builder = new Uri.Builder();
			// The original URL, channel name and own nick travel as query parameters, which
			// appendQueryParameter encodes.
			builder.scheme("https")
			.encodedAuthority("mas.service.example/webapp")
			        .appendQueryParameter("url", url)
			        .appendQueryParameter("channel", controller.channelName)
			        .appendQueryParameter("user", controller.getOwnNick());

			Map<String, String> headers = new HashMap<>();

			String login = controller.getLoginUser();
			String algorithm = "SHA-1";
			// digestStr starts as the raw password and is replaced by its hash; if SHA-1 is
			// unavailable the error is only logged and the value stays as it was.
			String digestStr = controller.getLoginPassword();
			try
			{
				MessageDigest digest = MessageDigest.getInstance(algorithm);
				byte[] digestBytes = digest.digest(digestStr.getBytes());

				StringBuilder stringBuilder = new StringBuilder();
				for(byte b : digestBytes)
					stringBuilder.append(String.format("%02x", b));
				digestStr = String.format("%s", stringBuilder.toString().toUpperCase());
			}
			catch(NoSuchAlgorithmException e)
			{
				Log.e("MyWebViewActivity", "Missing SHA-1 algorithm");
			}
			String msg = String.format(Locale.ENGLISH, "%s:%s", login, digestStr);

			// NO_WRAP keeps the Base64 text on one line, as a single header value needs.
			String data = Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP);

			headers.put("Authorization", "Basic " + data);
			Log.d("MyApplication", "onCreate: " + builder.build().toString());
			webView.loadUrl(builder.build().toString(), headers);
			// Set after loading so the chat item shows for internal pages whatever the intent
			// extra said.
			chatEnabled = true;
		}
		else
		{
			try
			{
				// Reward hosts leave to another app through a chooser, and the activity finishes
				// so no empty web view stays behind.
				if(reward)
				{
					Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
					openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(openIntent, "Abrir com ..."));
					finish();
					return;
				}
				else if(external)
				{
					// External hosts are handed over as intent data.
					Intent openIntent = new Intent(this, MyUriActivity.class);
					openIntent.setData(uri);
					openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(openIntent);
					finish();
					return;
				}
			}
			catch(Exception e)
			{
				// If starting the other activity throws, onCreate returns without loading
				// anything.
				e.printStackTrace();
				return;
			}

			Log.d("MyApplication", "onCreate: " + url);
			// A host in none of the sets loads as given, with no extra headers.
			webView.loadUrl(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int code, String message, String url)
	{
		// Loading stops first so the page loaded next replaces whatever was partly loaded.
		view.stopLoading();

		// A scheme the web view can't handle is cleared to a blank page and offered to other apps;
		// on success the activity finishes, and if the chooser throws, the code falls through to
		// the normal error page.
		if(code == WebViewClient.ERROR_UNSUPPORTED_SCHEME)
		{
			String data;
			data = "<html><head><title></title></head>" + "<body><h1></h1><p></p><p></p></body></html>";
			view.loadData(data, "text/html", "utf-8");

			try
			{
				Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(openIntent, "Abrir com ..."));
				finish();
				return;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		String data;
		// The error title fills both title and heading, and the web view's own message is added as
		// the last paragraph.
		data = String.format("<html><head><title>%s</title></head>" + "<body><h1>%s</h1><p>%s</p><p>%s</p></body></html>",
		        getString(R.string.webview_error_title),
		        getString(R.string.webview_error_title),
		        getString(R.string.webview_error_message),
		        message);
		view.loadData(data, "text/html", "utf-8");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Portrait shows the toolbar and system bars; every other orientation hides both for a
		// full-screen view.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			toolbar.setVisibility(View.VISIBLE);
			showSystemUi();
		}
		else
		{
			toolbar.setVisibility(View.GONE);
			hideSystemUi();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_webview, menu);

		// A missing item or unparsable url throws inside this try; the exception is printed and
		// the menu is still stored and shown.
		try
		{
			MenuItem chat = menu.findItem(R.id.action_chat);
			MenuItem chrome = menu.findItem(R.id.open_in_chrome);
			MenuItem share = menu.findItem(R.id.share);

			if(chatEnabled)
				chat.setVisible(true);
			else
				chat.setVisible(false);

			Uri uri = Uri.parse(url);
			if(uri != null)
			{
				if(uri.getHost() != null)
				{
					// This is an exact host lookup, unlike the prefix match in onCreate; on a hit
					// the external-open and share items are hidden.
					if(internalHosts.contains(uri.getHost()))
					{
						chrome.setVisible(false);
						share.setVisible(false);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		optionsMenu = menu;
		return true;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Removes the bridge by the name used in onCreate before the base class tears down.
			webView.removeJavascriptInterface("myiptvAppInterface");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 100 is the user-picker request started by sendObject; other codes go to the base
		// class. The users extra is a JSON array of nicks, and a parse error ends the loop,
		// leaving messages already sent.
		if(requestCode == 100)
		{
			if(resultCode == RESULT_OK)
			{
				String usersStr = data.getStringExtra("users");
				if(usersStr != null)
				{
					try
					{
						JSONArray usersJson = new JSONArray(usersStr);
						for(int index = 0; index < usersJson.length(); index++)
						{
							// Each recipient gets a fresh message built from pendingLink; it is
							// stored first so addPrivateMessage's return value fills sequence,
							// then the user is marked as chatting and the message is sent.
							ChatMessage msg = ChatMessage.fromText(pendingLink);
							msg.targetUser = usersJson.getString(index);
							msg.sender = controller.getOwnNick();
							msg.status = 2;
							msg.timestamp = AppController.instance.getServerTime();
							msg.direction = 1;
							msg.sequence = ChatDatabase.instance.addPrivateMessage(msg);
							ChatDatabase.instance.setUserChatting(msg.targetUser, true);
							controller.sendMessage(msg, false);
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		Intent intent;

		// Chat and share only choose an intent here, started once at the end, while reload and
		// external-open return early; every path returns the base class result.
		if(id == R.id.action_chat)
		{
			intent = new Intent(this, MyConversationListActivity.class);
		}
		else if(id == R.id.reload)
		{
			webView.reload();
			return super.onOptionsItemSelected(item);
		}
		else if(id == R.id.open_in_chrome)
		{
			try
			{
				// Opens the page now shown, from webView.getUrl(), whereas share sends the
				// starting url.
				Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
				openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(openIntent, "Abrir com ..."));
				return super.onOptionsItemSelected(item);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return super.onOptionsItemSelected(item);
			}
		}
		else if(id == R.id.share)
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, url);
			intent = Intent.createChooser(sendIntent, getString(R.string.share_title));
		}
		else
			return super.onOptionsItemSelected(item);

		try
		{
			// A start failure, such as no activity handling the intent, is swallowed.
			startActivity(intent);
		}
		catch(Exception e)
		{
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Page script calls these methods on a thread other than the UI thread, under the name
	 * registered in onCreate.
	 */
	public class JsInterface extends JsBridge
	{

		public JsInterface(Context context)
		{
			super(context);
		}

		@Override
		@JavascriptInterface
		public String getNick()
		{
			return controller.getOwnNick();
		}

		@Override
		@JavascriptInterface
		public String getObject(String key)
		{
			Log.d("MyApplication", "getObject: " + key);
			// The key is only logged; every key gets an empty JSON object.
			return "{}";
		}

		@Override
		@JavascriptInterface
		public void sendObject(String type, String message)
		{
			Log.d("MyApplication", "type: " + type + " - sendObject: " + message);

			// Only the sendLinkToUsers type, compared case-insensitively, does anything; other
			// types are just logged.
			if(type.equalsIgnoreCase("sendLinkToUsers"))
			{
				try
				{
					JSONObject msgJson = new JSONObject(message);
					// The message must parse as a JSON object with an href key; the whole JSON
					// text, not only href, is stored behind a link= prefix.
					if(msgJson.has("href"))
					{
						pendingLink = "link=" + message;

						Intent intent = new Intent(MyWebViewActivity.this, MyUserListActivity.class);
						intent.putExtra("EXTRA_TYPE", 1);
						intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
						// Request code 100 ties the picker's result to onActivityResult.
						startActivityForResult(intent, 100);
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		@JavascriptInterface
		public void close()
		{
			// Lets page script close this screen.
			MyWebViewActivity.this.finish();
		}
	}
}
