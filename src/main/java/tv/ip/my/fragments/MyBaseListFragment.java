/*
 * Applies the same delegate pattern to list screens: onCreate takes the AppController singleton
 * and builds the handler through createAppEventsHandler, onResume registers it and onPause
 * unregisters it. In addition, each resume stops the controller's activity transition timer and
 * each pause starts it, paired with the delegate calls in that order.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;

public class MyBaseListFragment extends ListFragment
{
    protected AppController mAppController = null;
    protected AppControllerEvents mAppEvents = null;

    //--------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mAppController = AppController.getInstance();
        mAppEvents = createAppEventsHandler();
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();

        // o app não está em background
        mAppController.stopActivityTransitionTimer();

        mAppController.addDelegate(mAppEvents);
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();

        // o app está em background
        mAppController.startActivityTransitionTimer();

        mAppController.removeDelegate(mAppEvents);
    }

    //--------------------------------------------------------------------------------
    public AppControllerEvents createAppEventsHandler()
    {
        // Public here, unlike the protected hook in MyBaseFragment; subclasses override it to
        // supply their own event handling, and the default returns a plain AppControllerEvents.
        return new AppControllerEvents();
    }
}
