/*
 * Gives fragments a shared AppController and an events handler that is registered with it only
 * between onResume and onPause. onCreate fetches the singleton and builds the handler through
 * createAppEventsHandler; onResume adds it as a delegate and onPause removes it, so no events
 * reach the fragment while it is paused.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;

public class MyBaseFragment extends Fragment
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
        mAppController.addDelegate(mAppEvents);
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
        mAppController.removeDelegate(mAppEvents);
    }

    //--------------------------------------------------------------------------------
    protected AppControllerEvents createAppEventsHandler()
    {
        // Subclasses override this to react to controller events; the default handler overrides
        // nothing.
        return new AppControllerEvents()
        {
        };
    }
}
