/*
 * Turns an incoming share intent or deep-link URI into app state, then hands off to MyInitActivity
 * and closes itself. onCreate does all the work. It first sorts ACTION_SEND and
 * ACTION_SEND_MULTIPLE payloads by MIME type, copying shared files with FileUtils and recording
 * what was shared under keys in the MyIPTVPrefsFile preferences. It then routes a data URI by host
 * prefix and, failing that, by substrings of the whole URI. Routes change the shared
 * AppController.instance (channel, call mode, session reset) or write more preference flags. A
 * true EXTRA_INVITE_CANCEL suppresses the hand-off, but the activity finishes in every case.
 */
package tv.ip.my.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.call.audio.ApiClient;
import app.call.audio.AppController;
import app.call.audio.GroupResponseHandler;
import app.call.audio.NotificationController;
import app.model.CallRequest;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.FileUtils;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.permission.Permission;

/**
 * Keeps no fields of its own, so nothing survives between intents except what is written to
 * AppController.instance, ChatDatabase.instance or the preferences file.
 */
public class MyUriActivity extends AppCompatActivity {
	/**
	 * Normalises a channel name from a link and makes it current. A leading # is dropped, and a
	 * trailing - is stripped and stops any suffix from being added. Otherwise calls get -c unless
	 * the name already ends in -c or -g, and non-calls get -p unless it ends in -p. Examples:
	 * "#news" with call false gives "news-p"; "room" with call true gives "room-c"; "room-g" with
	 * call true stays as is; "room-" gives "room"; "news-c" with call false gives "news-c-p". Null
	 * or empty names are ignored.
	 */
	public final void openChannel(String channel, String password, boolean call) {
		if(channel == null)
			return;
		if(channel.isEmpty())
			return;
		// Any exception while normalising or switching is swallowed and nothing reaches the
		// caller; steps already done stay done.
		try {
			if(channel.startsWith("#"))
				channel = channel.substring(1, channel.length());
			if(channel.endsWith("-"))
				channel = channel.substring(0, channel.length() - 1);
			else {
				if(call) {
					if(!channel.endsWith("-c") && !channel.endsWith("-g"))
						channel += "-c";
				} else if(!channel.endsWith("-p"))
					channel += "-p";
			}
			// Resets the controller and returns it to MAIN only when a different channel, compared
			// ignoring case, was already set; reopening the same channel, or having none, keeps
			// the current session.
			if (AppController.instance.channelName != null) {
				if (!AppController.instance.channelName.equalsIgnoreCase(channel)) {
					AppController.instance.reset();
					AppController.instance.phase = AppController.AppPhase.MAIN;
				}
			}
			AppController.instance.setChannel(channel);
			// The password is stored as last_password only when non-empty; the URI routes pass ""
			// when the link has no second path segment, so a previously saved password is left in
			// place.
			if(password != null) {
				if (!password.isEmpty()) {
					SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("last_password", password);
					editor.apply();
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * PNG shares come here instead of the generic image branch. Guests get the unsupported toast,
	 * an uninitialised controller ends silently, and otherwise the storage permission check runs,
	 * which toasts when permission is missing.
	 */
	public void handleSharedPng() {
		if(AppController.instance.isGuest()) {
			showUnsupportedMessage();
			return;
		}
		if(!AppController.instance.isInitialized())
			return;
		checkStoragePermission();
	}

	/**
	 * Needs both external read and write permission. It only checks and never requests them; on
	 * failure it toasts through the controller's context and returns false so callers skip the
	 * share.
	 */
	public final boolean checkStoragePermission() {
		if(Permission.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE") && Permission.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			return true;
		Toast.makeText(AppController.instance.context, "O compartilhamento falhou! Permissão de acesso ao armazenamento não concedida.", Toast.LENGTH_LONG).show();
		return false;
	}

	public final void showSharingMessage() {
		Toast.makeText(AppController.instance.context, "Compartilhando com "+getString(R.string.app_name)+". Aguarde!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Used for features blocked for guest or restricted users, with the app name taken from
	 * resources.
	 */
	public final void showUnsupportedMessage() {
		Toast.makeText(AppController.instance.context, "Esta versão do "+getString(R.string.app_name)+" não suporta este recurso!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uri);
		// Lets this screen show over the lock screen, dismiss the keyguard and turn the display
		// on, so a link delivered while the device is locked can proceed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		String action = intent.getAction();
		String type = intent.getType();
		// Share handling does not return, so an intent that also carries a data URI is routed
		// below as well. The type tests are ordered: image/png must come before the general image/
		// test, or PNGs would take the copy-and-scale path.
		if(Intent.ACTION_SEND.equals(action) && type != null) {
			if("text/plain".equals(type)) {
				// When the controller is not initialised, text sharing is skipped silently.
				// Restricted users see the unsupported toast. Otherwise the text and its MIME type
				// are recorded with action_send set to true.
				if(!AppController.instance.isInitialized()) {
				} else if(AppController.instance.isRestricted()) {
					showUnsupportedMessage();
				} else {
					String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
					if(sharedText != null) {
						SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("action_send", true);
						editor.putString("mime", intent.getType());
						editor.putString("shared_text", sharedText);
						editor.apply();
					}
				}
			} else if(type.startsWith("image/png")) {
				handleSharedPng();
			} else if(type.startsWith("image/")) {
				// For a single image, after the guest, initialisation and permission gates, the
				// stream is copied to cacheFile.tmp and passed to scaleImage with 1280 x 1280
				// bounds and JPEG output in the controller's temp path. The copy is then deleted.
				// shared_uri gets the scaled path, while mime keeps the intent's own type, e.g.
				// image/webp rather than image/jpeg.
				if(AppController.instance.isGuest()) {
					showUnsupportedMessage();
				} else {
					if(!AppController.instance.isInitialized()) {}
					else {
						if (!checkStoragePermission()) {}
						else {
							showSharingMessage();
							Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
							if (imageUri != null) {
								// A null stream URI or a failed copy ends the share with no
								// further message, after the sharing toast has already appeared.
								File file = FileUtils.copyUriToFile(this, imageUri, "cacheFile.tmp");
								if (file != null) {
									String sharedPath = FileUtils.scaleImage(this, file.getPath(), 1280, 1280, AppController.instance.getTempPath(), "image/jpeg");
									file.delete();
									SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putBoolean("action_send", true);
									editor.putString("mime", intent.getType());
									editor.putString("shared_uri", sharedPath);
									editor.apply();
								}
							}
						}
					}
				}
			} else if(type.startsWith("video/")) {
				if(AppController.instance.isGuest()) {
					showUnsupportedMessage();
				} else if(!AppController.instance.isInitialized()) {}
				else {
					if (!checkStoragePermission()) {}
					else {
						showSharingMessage();
						Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
						if (imageUri != null) {
							// Videos are copied as cacheFile.mp4 without scaling. shared_uri
							// points at that copy itself, so it is not deleted here.
							File file = FileUtils.copyUriToFile(this, imageUri, "cacheFile.mp4");
							if (file != null) {
								SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("action_send", true);
								editor.putString("mime", intent.getType());
								editor.putString("shared_uri", file.getPath());
								editor.apply();
							}
						}
					}
				}
			} else if(type.startsWith("audio/")) {
				if(AppController.instance.isGuest()) {
					showUnsupportedMessage();
				} else if(!AppController.instance.isInitialized()) {}
				else {
					if (!checkStoragePermission()) {
					} else {
						showSharingMessage();
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						// The extension only acts as a gate. A MIME type that MimeTypeMap cannot
						// map gives the invalid-file toast; otherwise the file is copied to
						// cacheFile.tmp and recorded unscaled.
						String extension = mime.getExtensionFromMimeType(intent.getType());
						if (extension == null) {
							Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
						} else {
							Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
							if (imageUri != null) {
								File file = FileUtils.copyUriToFile(this, imageUri, "cacheFile.tmp");
								if (file != null) {
									SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putBoolean("action_send", true);
									editor.putString("mime", intent.getType());
									editor.putString("shared_uri", file.getPath());
									editor.apply();
								}
							}
						}
					}
				}
			} else if(type.startsWith("application/pdf")) {
				if(AppController.instance.isGuest()) {
					showUnsupportedMessage();
				} else if(!AppController.instance.isInitialized()) {}
				else {
					if (!checkStoragePermission()) {
					} else {
						showSharingMessage();
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						// Same extension gate and unscaled copy as the audio branch.
						String extension = mime.getExtensionFromMimeType(intent.getType());
						if (extension == null) {
							Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
						} else {
							Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
							if (imageUri != null) {
								File file = FileUtils.copyUriToFile(this, imageUri, "cacheFile.tmp");
								if (file != null) {
									SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putBoolean("action_send", true);
									editor.putString("mime", intent.getType());
									editor.putString("shared_uri", file.getPath());
									editor.apply();
								}
							}
						}
					}
				}
			} else {
				// Any other single-item type, such as application/zip, is rejected with the
				// invalid-file toast.
				Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
			}
		} else if(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if(type.startsWith("image/")) {
				if(AppController.instance.isGuest()) {
					showUnsupportedMessage();
				} else {
					if(!AppController.instance.isInitialized()) {}
					else if(!checkStoragePermission()) {}
					else {
						showSharingMessage();
						// Each image is copied and scaled as in the single-image case, reusing
						// cacheFile.tmp and deleting it after each item. The set drops duplicate
						// output paths and a failed copy is skipped. shared_uris is written only
						// when at least one image produced a path.
						ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
						if(imageUris != null) {
							HashSet<String> uriSet = new HashSet<String>();
							for(Uri uri2 : imageUris) {
								File file = FileUtils.copyUriToFile(this, uri2, "cacheFile.tmp");
								if(file != null) {
									uriSet.add(FileUtils.scaleImage(this, file.getPath(), 1280, 1280, AppController.instance.getTempPath(), "image/jpeg"));
									file.delete();
								}
							}
							if(!uriSet.isEmpty()) {
								SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("action_send", true);
								editor.putString("mime", intent.getType());
								editor.putStringSet("shared_uris", uriSet);
								editor.apply();
							}
						}
					}
				}
			} else {
				// Multiple items of any non-image type are rejected as a whole.
				Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
			}
		}
		// Read before routing because it changes the transmission and sns_join routes and decides
		// whether MyInitActivity is started at the end.
		boolean inviteCancel = intent.getBooleanExtra("EXTRA_INVITE_CANCEL", false);
		if(uri != null) {
			String host = uri.getHost();
			// A URI without a host becomes empty, so no host prefix matches and routing falls
			// through to the substring tests on the whole URI.
			if(host == null)
				host = "";
			List<String> params = uri.getPathSegments();
			// Host-prefix routes take the code or channel from the first path segment. For
			// example, a chat. host with path /ABC posts a join with token ABC, and a watch. host
			// with /news/pw opens news-p with password pw.
			if (host.startsWith("chat.") || host.startsWith("groups.")) {
				if (params.size() > 0 && !AppController.instance.isRestricted()) {
					String code = params.get(0);
					AppController controller = AppController.instance;
					if (!controller.isRestricted()) {
						// The join is posted to /device/<deviceId>/group/member/join with body
						// {"token": code}, and its response goes to a GroupResponseHandler bound
						// to this controller.
						controller.prepareGroupJoin();
						ApiClient apiClient = AppController.instance.notificationController;
						GroupResponseHandler handler = new GroupResponseHandler(controller);
						String deviceId = controller.notificationController.deviceId2;
						// Both the device id and an auth token are required. If either is missing,
						// the client's listener is told authentication is required and no request
						// is sent.
						if (deviceId != null && apiClient.authToken != null) {
							if (code != null) {
								String path = String.format("/device/%s/group/member/join", deviceId);
								JSONObject body = new JSONObject();
								try {
									body.put("token", code);
									apiClient.post2(path, RequestBody.create(NotificationController.jsonMediaType(), body.toString()), ChatNotification.NotificationType.NOTIFICATION_JOIN_GROUP, handler);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else {
							// no credentials yet
							apiClient.listener.onAuthRequired();
						}
					}
				}
			} else if (host.startsWith("get.") || host.startsWith("baixe.")) {
				// Invite links hand the first segment to openInvite; restricted users are ignored
				// without a message.
				if (params.size() > 0 && !AppController.instance.isRestricted()) {
					String code = params.get(0);
					AppController.instance.openInvite(code);
				}
			} else if (host.startsWith("watch.") || host.startsWith("assista.")) {
				if (params.size() > 0) {
					AppController.instance.getClass();
					openChannel(params.get(0), params.size() > 1?params.get(1):"", false);
				}
			} else if (host.startsWith("call.")) {
				// Call links reuse openChannel with call set to true, then switch the controller
				// to audio only; videocall links below do the same with video on.
				if (params.size() > 0) {
					AppController.instance.getClass();
					openChannel(params.get(0), params.size() > 1?params.get(1):"", true);
					AppController.instance.videoEnabled = false;
					AppController.instance.audioOnly = true;
				}
			} else if (host.startsWith("videocall.")) {
				if (params.size() > 0) {
					AppController.instance.getClass();
					openChannel(params.get(0), params.size() > 1?params.get(1):"", true);
					AppController.instance.videoEnabled = true;
					AppController.instance.audioOnly = false;
				}
			} else if(uri.toString().contains("share/channel") || uri.toString().contains("share/call") || uri.toString().contains("share/videocall")) {
				if(params.size() == 3) {
					if (AppController.instance.channelName != null) {
						if (!AppController.instance.channelName.equalsIgnoreCase(params.get(1))) {
							AppController.instance.reset();
							AppController.instance.phase = AppController.AppPhase.MAIN;
						}
					}
					AppController.instance.setChannel(params.get(1));
					SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("last_password", params.get(2));
					editor.apply();
				} else if(params.size() == 2) {
					if (AppController.instance.channelName != null) {
						if (!AppController.instance.channelName.equalsIgnoreCase(params.get(1))) {
							AppController.instance.reset();
							AppController.instance.phase = AppController.AppPhase.MAIN;
						}
					}
					AppController.instance.setChannel(params.get(1));
				}
				if(uri.toString().contains("share/call")) {
					AppController.instance.videoEnabled = false;
					AppController.instance.audioOnly = true;
				} else if(uri.toString().contains("share/videocall")) {
					AppController.instance.videoEnabled = true;
					AppController.instance.audioOnly = false;
				}
			} else if(uri.toString().contains("share/invite")) {
				String code = uri.getLastPathSegment();
				AppController.instance.openInvite(code);
			} else if(uri.toString().contains("friend")) {
				SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("open_friends_notificationss", true);
				editor.apply();
			} else if(uri.toString().contains("transmission")) {
				// Unless the invite was cancelled, the channel and pwd query values are applied,
				// and a literal "null" pwd is ignored. The stored invite's mediaType then selects
				// audio-only (2), video (3), or for any other value a controller reset.
				String notificationId = intent.getStringExtra("EXTRA_INVITE_ID");
				String channelName = uri.getQueryParameter("channel");
				SharedPreferences chatPref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = chatPref.edit();
				String code = uri.getQueryParameter("pwd");
				if(!inviteCancel) {
					AppController.instance.setChannel(channelName);
					if(code != null && !code.equalsIgnoreCase("null")) {
						editor.putString("last_password", code);
					}
					CallRequest invite = ChatDatabase.instance.getInvite(notificationId);
					if(invite != null) {
						if (invite.mediaType == 2) {
							AppController.instance.videoEnabled = false;
							AppController.instance.audioOnly = true;
						} else if (invite.mediaType == 3) {
							AppController.instance.videoEnabled = true;
							AppController.instance.audioOnly = false;
						} else {
							AppController.instance.reset();
							AppController.instance.phase = AppController.AppPhase.MAIN;
						}
					}
				}
				// With an id, this cancels the notification whose id is notificationId.hashCode(),
				// sets the invite status to 3 and saves the id. Call state is set only for media
				// types 2 and 3, and the try also absorbs a missing invite.
				if(notificationId != null) {
					NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(notificationId.hashCode());
					ChatDatabase.instance.setInviteStatus(notificationId, 3);
					editor.putString("notification_id", notificationId);
					CallRequest invite = ChatDatabase.instance.getInvite(notificationId);
					try {
						if (invite.mediaType == 2 || invite.mediaType == 3) {
							AppController.instance.setCallState(inviteCancel, false);
						}
					} catch(Exception e) {
					}
				}
				// A single apply commits last_password and notification_id together; cancelled
				// invites still record the notification id.
				editor.apply();
			} else if(uri.toString().contains("privmsg")) {
				// A missing target query value stores null, which removes the open_privmsg key.
				String target = uri.getQueryParameter("target");
				SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("open_privmsg", target);
				editor.apply();
			} else if(uri.toString().contains("conversations")) {
				SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("open_conversations", true);
				editor.apply();
			} else if(uri.toString().contains("sns_join")) {
				String channelName = uri.getQueryParameter("channel");
				String code = uri.getQueryParameter("pwd");
				// Same channel and password handling as transmission, but with no invite lookup or
				// notification changes.
				if(!inviteCancel) {
					AppController.instance.setChannel(channelName);
					if(code != null && !code.equalsIgnoreCase("null")) {
						SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("last_password", code);
						editor.apply();
					}
				}
			} else if(uri.toString().contains("sns_read")) {
				SharedPreferences pref = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("open_notifications", true);
				editor.apply();
			}
		}
		// finish() runs in both cases, so this activity never stays on the back stack.
		if(!inviteCancel) {
			Intent intent1 = new Intent(this, MyInitActivity.class);
			intent1.addCategory(Intent.CATEGORY_LAUNCHER);
			intent1.setAction(Intent.ACTION_MAIN);
			startActivity(intent1);
		}
		finish();
	}

	/**
	 * A second intent delivered to a live instance is only passed to the base class; routing
	 * happens in onCreate alone.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
}
