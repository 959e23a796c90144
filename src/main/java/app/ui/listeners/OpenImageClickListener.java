/*
 * Click listener on a group profile screen that opens MyImageViewActivity on the group's avatar.
 * It passes the media URL from AppController as the IMAGE_FILE_URL extra, reading it on each click
 * so it follows the current group info.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import app.call.audio.AppController;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyImageViewActivity;

public class OpenImageClickListener implements View.OnClickListener {
	public final MyGroupProfileActivity.GroupProfileAdapter host;

	@Override
	public void onClick(View arg0) {

		Intent intent = new Intent(this.host.activity, MyImageViewActivity.class);
		intent.putExtra("IMAGE_FILE_URL", AppController.instance.getMediaUrl(this.host.activity.groupInfo.avatarUrl));
		this.host.activity.startActivity(intent);
	}

	public OpenImageClickListener(MyGroupProfileActivity.GroupProfileAdapter groupProfileHandler) {
		this.host = groupProfileHandler;
	}

}
