/*
 * A FrameLayout that logs each alpha change and requests a layout pass when one happens. It
 * reports no overlapping rendering, so the framework can apply alpha directly to the children's
 * drawing instead of through an offscreen layer.
 */
package tv.ip.my.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AlphaView extends FrameLayout {
    public AlphaView(Context context) {
        super(context);
    }

    public AlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlphaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean onSetAlpha(int alpha)
    {
        Log.d("VideoDisplay", "AlphaView: onSetAlpha: " + alpha);

        // Returning the base result leaves the alpha for the framework to apply; this override
        // only adds the layout request.
        requestLayout();
        return super.onSetAlpha(alpha);
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        return false;
    }
}
