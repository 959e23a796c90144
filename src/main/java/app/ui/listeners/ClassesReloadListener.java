package app.ui.listeners;

import android.content.DialogInterface;

import app.call.audio.AppController;
import tv.ip.my.activities.ClassesActivity2;

/**
 * On confirm, turns auto-rotate on for the activity and calls setTxActive for the controller's own
 * nick with both flags true.
 */
public class ClassesReloadListener
  implements DialogInterface.OnClickListener
{
  public final ClassesActivity2 activity;

  public ClassesReloadListener(ClassesActivity2 activity)
  {
    this.activity = activity;
  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    this.activity.isAutoRotate = true;
    
    AppController controller = this.activity.controller;

    controller.setTxActive(controller.getOwnNick(), true, true);
  }

}
