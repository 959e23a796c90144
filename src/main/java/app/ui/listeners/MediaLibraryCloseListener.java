package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

/**
 * Uses dismiss(), so no cancel listener on the dialog fires.
 */
public
class MediaLibraryCloseListener
  implements DialogInterface.OnClickListener
{
  public MediaLibraryCloseListener(MyMediaLibraryListActivity activity)
  {

  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
