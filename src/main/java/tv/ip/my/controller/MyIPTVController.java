/*
 * App-specific singleton controller that adds log lines to AppController's background and
 * foreground transitions.
 */
package tv.ip.my.controller;

import android.app.Application;

import tv.ip.my.util.Logger;

public class MyIPTVController extends AppController {
  private static String TAG = "MyIPTVController";

  protected MyIPTVController(Application application) {
    super(application);
  }

  /**
   * Creates the controller only once but runs init() on every call, so repeated calls reinitialize
   * the same instance.
   */
  public static void createInstance(Application application) {
    if(instance == null) {
      instance = new MyIPTVController(application);
    }

    instance.init();
  }

  /**
   * Casts the shared instance, so before createInstance this returns null.
   */
  public static MyIPTVController getInstance() {
    return (MyIPTVController)instance;
  }

  @Override
  protected void onAppBackground() {
    super.onAppBackground();

    Logger.log(TAG, "onAppBackground");
  }

  @Override
  protected void onAppForeground() {
    super.onAppForeground();

    Logger.log(TAG, "onAppForeground");
  }
}
