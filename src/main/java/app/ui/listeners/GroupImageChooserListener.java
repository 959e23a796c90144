/*
 * Handles the choice made in the group image dialog on the group profile screen. Items 0 and 1
 * open the crop screen, item 1 also flagging that a photo should be taken. Item 2 opens the
 * current group avatar full size. Without a group id the crop screen is started for a result with
 * request code 100, so the cropped image comes back to the profile activity; with a group id it is
 * started plainly.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import app.call.audio.AppController;
import tv.ip.my.activities.CropImageActivity;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyImageViewActivity;

public class GroupImageChooserListener implements DialogInterface.OnClickListener {

    public final MyGroupProfileActivity activity;
    /**
     * Null when the group does not exist yet, which switches the crop screen to the for-result
     * path.
     */
    public final String groupId;

    public GroupImageChooserListener(MyGroupProfileActivity activity, String groupId) {
        this.activity = activity;
        this.groupId = groupId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(activity, CropImageActivity.class);
        i.putExtra("EXTRA_IS_GROUP", true);
        if (groupId != null) {
            // Attaches the activity's current group id, not the constructor argument; the
            // constructor argument only decides whether the extra is sent.
            i.putExtra("EXTRA_GROUP_ID", activity.groupId);
        }
        switch (which) {
            case 0:
                if (groupId == null) {
                    activity.startActivityForResult(i, 100);
                } else {
                    activity.startActivity(i);
                }
                break;
            case 1:
                i.putExtra("EXTRA_TAKE_PHOTO", true);
                if (groupId == null) {
                    activity.startActivityForResult(i, 100);
                } else {
                    activity.startActivity(i);
                }
                break;
            case 2:
                // Replaces the crop intent, so the group extras set above are not sent to the
                // image viewer.
                i = new Intent(activity, MyImageViewActivity.class);
                i.putExtra("IMAGE_FILE_URL", AppController.instance.settings.getGroupAvatarFullUrl(activity.groupInfo.avatarUrl));
                activity.startActivity(i);
                // Returns without dismissing, so the chooser dialog stays open behind the viewer;
                // the default case also leaves it open.
                return;
            default:
                return;
        }
        // Only items 0 and 1 reach this dismiss.
        dialog.dismiss();
    }
}
