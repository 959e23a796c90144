package app.ui.listeners;

import android.content.DialogInterface;

import java.util.Locale;

import app.call.audio.AppSettings;
import app.storage.ChatDatabase;
import tv.ip.my.activities.ChatSettingsActivity;

/**
 * Click handler that stores the checked auto-download options for one AutoDownloadType when the
 * dialog button is pressed.
 */
public
class AutoDownloadSaveListener
  implements DialogInterface.OnClickListener
{
  public final ChatSettingsActivity activity;
  public final AppSettings.AutoDownloadType type;
  public final boolean[] selections;

  public AutoDownloadSaveListener(ChatSettingsActivity activity, AppSettings.AutoDownloadType type, boolean[] selections)
  {
    this.activity = activity;
    this.type = type;
    this.selections = selections;
  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    AppSettings settings = activity.controller.settings;
    // Copied so that later edits to the dialog's array do not change the settings object.
    boolean[] values = selections.clone();
    String key;

    // Keys off ordinal, so reordering AutoDownloadType remaps keys. Any ordinal past 3 stores
    // nothing and only refreshes summaries.
    switch (type.ordinal())
    {
      case 0:
        settings.autoDownloadChatWifi = values;
        key = "auto_download_chat_wifi_key";
        break;
      case 1:
        settings.autoDownloadChatMobile = values;
        key = "auto_download_chat_mobile_key";
        break;
      case 2:
        settings.autoDownloadChannelWifi = values;
        key = "auto_download_channel_wifi_v3_key";
        break;
      case 3:
        settings.autoDownloadChannelMobile = values;
        key = "auto_download_channel_mobile_v2_key";
        break;
      default:
        key = "";
        break;
    }

    if (!key.isEmpty())
    {
      String val = "";
      // Example: {true, false, true} is stored as "true false true".
      for(boolean b: values)
        val = val + String.format(Locale.ENGLISH, "%b ", b);

      val = val.trim();

      ChatDatabase.instance.setStringSetting(key, val);
    }

    activity.updateSummaries();
    dialog.dismiss();
  }
}
