package app.camera.overlay;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public abstract class WindowOverlay {

    /**
     * Nothing here sets this to true. Code that adds view to the window manager must set it,
     * otherwise remove and update do nothing.
     */
    public boolean attached = false;
    public Context context;
    public View view;

    public WindowOverlay(Context context) {
        this.context = context;
    }

    public abstract WindowManager.LayoutParams createLayoutParams();

    public Display getDisplay() {
        WindowManager wm = getWindowManager();
        return wm.getDefaultDisplay();
    }

    public final WindowManager getWindowManager() {
        return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void remove() {
        if (!attached) return;
        // removeView is skipped when the overlay is not attached, and attached is cleared only
        // after the view has been removed.
        getWindowManager().removeView(view);
        attached = false;
    }

    public void update() {
        if (!attached) return;
        try {
            // The layout params are rebuilt from createLayoutParams on each call. An
            // IllegalArgumentException, which the window manager throws for a view it does not
            // hold, is printed rather than propagated.
            getWindowManager().updateViewLayout(view, createLayoutParams());
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

}
