package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity2;

/**
 * Uses dismiss() rather than cancel(), so no cancel listener fires.
 */
public class ClassesCloseListener
    implements DialogInterface.OnClickListener
{

  public ClassesCloseListener(ClassesActivity2 activity)
  {
  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }

}
