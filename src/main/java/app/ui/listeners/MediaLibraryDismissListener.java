package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

/**
 * Behaves the same as MediaLibraryCloseListener: a plain dismiss with no cancel.
 */
public
class MediaLibraryDismissListener
  implements DialogInterface.OnClickListener
{
  public MediaLibraryDismissListener(MyMediaLibraryListActivity activity)
  {

  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
