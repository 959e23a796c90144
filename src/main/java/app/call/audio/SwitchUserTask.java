package app.call.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import app.storage.ChatDatabase;
import app.storage.PrefixFilter;
import app.util.Logger2;
import tv.ip.my.activities.CloseActivity;

public class SwitchUserTask implements Runnable {
	public final String sessionToken;
	public final String userName;
	public final String nickname;
	public final String avatarUrl;
	public final String phoneNumber;
	public final boolean muted;
	public final long timestamp;
	public final String locale;
	public final boolean premium;
	public final AppController controller;


	public SwitchUserTask(AppController controller, String userName, String sessionToken, String nickname,
						  String avatarUrl, String phoneNumber, boolean muted, long timestamp, String locale, boolean premium) {
		this.controller = controller;
		this.userName = userName;
		this.sessionToken = sessionToken;
		this.nickname = nickname;
		this.avatarUrl = avatarUrl;
		this.phoneNumber = phoneNumber;
		this.muted = muted;
		this.timestamp = timestamp;
		this.locale = locale;
		this.premium = premium;
	}


	@Override
	public void run() {
		if (userName != null && !userName.isEmpty() && !userName.equalsIgnoreCase(controller.getOwnNick())) {
			String oldDbName = controller.settings.serverInfo.getDatabaseName();
			// set new name
			controller.settings.serverInfo.setDeviceNick(userName, true);
			String newDbName = controller.settings.serverInfo.getDatabaseName();

			// move the old user's database files to the new name and reopen the database
			ChatDatabase database = ChatDatabase.instance;
			Context context = controller.context;
			try {
				PrefixFilter filter = new PrefixFilter(database, oldDbName);
				for (File file : new File(context.getDatabasePath(oldDbName).getParent()).listFiles(filter)) {
					try {
						File databasePath = context.getDatabasePath(newDbName.concat(file.getName().replace(oldDbName, "")));
						if (file.exists() && !databasePath.exists()) {
							file.renameTo(databasePath);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException(e);
					}
				}
				ChatDatabase.instance = new ChatDatabase(context, newDbName);
			} catch (Exception e) {
				e.printStackTrace();
				Logger2.logException(e);
			}

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					controller.stopServices();

					Intent intent = new Intent(controller.context, CloseActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						controller.context.startActivity(intent);
					} catch (Exception ignored) {
					}
				}
			}, 1000);
		}
		if (sessionToken != null && !sessionToken.isEmpty()) {
			controller.settings.serverInfo.setUserName(sessionToken, true);
		}
		controller.settings.serverInfo.setAvatarId(nickname == null ? "" : nickname, true);
		controller.settings.serverInfo.setEmail(avatarUrl == null ? "" : avatarUrl, true);
		if (phoneNumber != null) {
			String e164Input = phoneNumber.replace("+", "");
			controller.settings.serverInfo.setPhoneNumber(e164Input, true);
		} else {
			controller.settings.serverInfo.setPhoneNumber("", true);
		}
		controller.settings.serverInfo.setSharingLocation(muted, true);
		controller.settings.serverInfo.setBirthDate(timestamp, true);
		controller.settings.serverInfo.setGender(locale, true);
		controller.settings.serverInfo.setGuest(premium, true);
	}

}
