package tv.ip.my.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** Pager of the channel tabs; swiping between pages can be switched off. */
public class ChannelViewPager extends ViewPager {
    public boolean pagingEnabled = true;

    public ChannelViewPager(Context context) {
        super(context);
    }

    public ChannelViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * When paging is off the pager neither intercepts nor handles touches. Children still get
     * them, and setCurrentItem still changes pages.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
