package tv.ip.my.ytPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/** Web view holding the YouTube player page; remembers the last touch and can keep touches from the player. */
public class YtWebView extends WebView {
    public boolean blockTouch = false;
    public long lastTouchTs = 0;

    public YtWebView(Context context) {
        super(context);
    }

    public YtWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YtWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBlockTouch(boolean block) {
        blockTouch = block;
    }

    public long getLastTouchTs() {
        return lastTouchTs;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recorded before the block check, so blocked touches still count as the last touch.
        lastTouchTs = System.currentTimeMillis();
        if (blockTouch) {
            // Consumed here, so the page never receives it.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
