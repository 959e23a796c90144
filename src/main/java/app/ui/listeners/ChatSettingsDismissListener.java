package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ChatSettingsActivity;

/**
 * Only dismisses the dialog; no chat settings are changed.
 */
public
class ChatSettingsDismissListener
  implements DialogInterface.OnClickListener
{
  public
  ChatSettingsDismissListener(ChatSettingsActivity activity) {

  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
