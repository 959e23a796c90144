/*
 * Applies a new user profile to the controller's stored server info. When the nick changes,
 * ignoring case, the per-user database files are renamed to the database name read after the new
 * nick is set, the database is reopened, and a second later services stop and CloseActivity is
 * launched. The remaining profile fields are written on every run, right after any nick handling.
 */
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
	public final String userName;
	public final String nick;
	public final String avatarId;
	public final String email;
	public final String phoneNumber;
	public final boolean sharingLocation;
	public final long birthDate;
	public final String gender;
	public final boolean guest;
	public final AppController controller;


	public SwitchUserTask(AppController controller, String nick, String userName, String avatarId,
						  String email, String phoneNumber, boolean sharingLocation, long birthDate, String gender, boolean guest) {
		this.controller = controller;
		this.nick = nick;
		this.userName = userName;
		this.avatarId = avatarId;
		this.email = email;
		this.phoneNumber = phoneNumber;
		this.sharingLocation = sharingLocation;
		this.birthDate = birthDate;
		this.gender = gender;
		this.guest = guest;
	}


	@Override
	public void run() {
		if (nick != null && !nick.isEmpty() && !nick.equalsIgnoreCase(controller.getOwnNick())) {
			// Read before setDeviceNick; the name read after it is the rename target.
			String oldDbName = controller.settings.serverInfo.getDatabaseName();
			// set new name
			controller.settings.serverInfo.setDeviceNick(nick, true);
			String newDbName = controller.settings.serverInfo.getDatabaseName();

			// move the old user's database files to the new name and reopen the database
			ChatDatabase database = ChatDatabase.instance;
			Context context = controller.context;
			try {
				PrefixFilter filter = new PrefixFilter(database, oldDbName);
				for (File file : new File(context.getDatabasePath(oldDbName).getParent()).listFiles(filter)) {
					try {
						// Keeps each file's suffix: with old name u1 and new name u2, a file
						// u1-journal becomes u2-journal; an existing target is never overwritten.
						File databasePath = context.getDatabasePath(newDbName.concat(file.getName().replace(oldDbName, "")));
						if (file.exists() && !databasePath.exists()) {
							file.renameTo(databasePath);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException(e);
					}
				}
				// Reopened under the new name only if the listing and renames did not throw.
				ChatDatabase.instance = new ChatDatabase(context, newDbName);
			} catch (Exception e) {
				e.printStackTrace();
				Logger2.logException(e);
			}

			// Posted with a one-second delay on the main looper, so this run goes on to the
			// profile fields below instead of waiting.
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
		if (userName != null && !userName.isEmpty()) {
			controller.settings.serverInfo.setUserName(userName, true);
		}
		// Null avatar and email are stored as empty strings rather than skipped.
		controller.settings.serverInfo.setAvatarId(avatarId == null ? "" : avatarId, true);
		controller.settings.serverInfo.setEmail(email == null ? "" : email, true);
		if (phoneNumber != null) {
			// Only plus signs are removed, for example +123 becomes 123; a null number clears the
			// stored one.
			String e164Input = phoneNumber.replace("+", "");
			controller.settings.serverInfo.setPhoneNumber(e164Input, true);
		} else {
			controller.settings.serverInfo.setPhoneNumber("", true);
		}
		controller.settings.serverInfo.setSharingLocation(sharingLocation, true);
		controller.settings.serverInfo.setBirthDate(birthDate, true);
		controller.settings.serverInfo.setGender(gender, true);
		controller.settings.serverInfo.setGuest(guest, true);
	}

}
