package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

/**
 * Uses cancel(), so any cancel listener set on the dialog also runs.
 */
public
class MediaLibraryCancelListener
  implements DialogInterface.OnClickListener
{
  public MediaLibraryCancelListener(MyMediaLibraryListActivity activity)
  {

  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    dialog.cancel();
  }

}
