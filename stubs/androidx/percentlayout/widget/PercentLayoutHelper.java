// Stand-in for androidx.percentlayout.widget.PercentLayoutHelper (androidx.percentlayout:percentlayout,
// not served here), with the width/height percentages that PercentRelativeLayout and VideoFragment use.
// A child whose percentage is set gets that fraction of the parent's inner width/height; -1 leaves it alone.
package androidx.percentlayout.widget;

import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    public final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int heightHint = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            // Only PercentRelativeLayout.LayoutParams are sized here. The library takes any
            // LayoutParams implementing its PercentLayoutParams and also applies percentage
            // margins and aspect ratio.
            if (params instanceof PercentRelativeLayout.LayoutParams) {
                PercentLayoutInfo info = ((PercentRelativeLayout.LayoutParams) params).percentLayoutInfo;
                if (info != null) {
                    info.fillLayoutParams(params, widthHint, heightHint);
                }
            }
        }
    }

    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentRelativeLayout.LayoutParams) {
                PercentLayoutInfo info = ((PercentRelativeLayout.LayoutParams) params).percentLayoutInfo;
                if (info != null) {
                    info.restoreLayoutParams(params);
                }
            }
        }
    }

    public static class PercentLayoutInfo {

        public float widthPercent = -1f;
        public float heightPercent = -1f;

        public int preservedWidth;
        public int preservedHeight;
        public boolean preserved;

        public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
            if (!preserved) {
                preservedWidth = params.width;
                preservedHeight = params.height;
                preserved = true;
            }
            if (widthPercent >= 0) {
                params.width = Math.round(widthHint * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(heightHint * heightPercent);
            }
        }

        public void restoreLayoutParams(ViewGroup.LayoutParams params) {
            if (preserved) {
                params.width = preservedWidth;
                params.height = preservedHeight;
                preserved = false;
            }
        }
    }
}
