package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity2;

/**
 * Uses cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
 */
public class ClassesCancelListener
    implements DialogInterface.OnClickListener
{

  public ClassesCancelListener(ClassesActivity2 activity)
  {
  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    dialog.cancel();
  }

}
