package tv.ip.my.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Navigation button of the web view tab: shows its disabled state by fading. */
public class CustomImageButton extends ImageButton {
    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Half opacity marks the disabled state; the alpha follows every setEnabled call, so
        // enabling again restores full opacity.
        setAlpha(enabled ? 1.0f : 0.5f);
    }
}
