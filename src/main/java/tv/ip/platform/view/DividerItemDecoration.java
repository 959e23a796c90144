/*
 * Draws the theme's listDivider drawable after each attached child of a RecyclerView managed by a
 * LinearLayoutManager: below rows in vertical lists and to their right in horizontal ones.
 * getItemOffsets reserves the matching space. The builder-style with methods shorten the divider
 * at both ends by dimension resources and can leave the last attached child without a divider. The
 * layout manager must be a LinearLayoutManager or a subclass such as GridLayoutManager, because
 * onDraw and getItemOffsets cast to it.
 */
package tv.ip.platform.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.annotation.DimenRes;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * A single-entry attribute array, so the drawable is read at index 0.
	 */
	private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

	private final Drawable drawable;
	private final Context context;
	private boolean skipLast = false;
	private int extraPaddingStart = 0;
	private int extraPaddingEnd = 0;

	public DividerItemDecoration(Context context) {
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(ATTRS);
		drawable = a.getDrawable(0);
		a.recycle();
	}

	/**
	 * res1 sets the start inset and res2 the end inset, both converted to whole pixels.
	 */
	public DividerItemDecoration withExtraPadding(@DimenRes int res1, @DimenRes int res2) {
		Resources resources = context.getResources();
		extraPaddingStart = resources.getDimensionPixelSize(res1);
		extraPaddingEnd = resources.getDimensionPixelSize(res2);
		return this;
	}

	public DividerItemDecoration withSkipLast(boolean skip) {
		skipLast = skip;
		return this;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (((LinearLayoutManager)parent.getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		}else{
			drawHorizontal(c, parent);
		}
	}

	public void drawVertical(Canvas c, RecyclerView parent) {
		int left, right;
		final boolean isRtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL;
		// In vertical lists the insets follow reading direction. With start 16px and end 0 under
		// RTL, left gets no inset and right is pulled in by 16px.
		left = parent.getPaddingLeft() + (isRtl ? extraPaddingEnd : extraPaddingStart);
		right = parent.getWidth() - parent.getPaddingRight() - (isRtl ? extraPaddingStart : extraPaddingEnd);
		// skipLast drops the last attached child, which is the last visible row, not necessarily
		// the adapter's last item.
		final int childCount = parent.getChildCount() - (skipLast ? 1 : 0);
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider begins below the child's bottom margin and is as tall as the drawable's
			// intrinsic height.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + drawable.getIntrinsicHeight();
			drawable.setBounds(left, top, right, bottom);
			drawable.draw(c);
		}
	}

	public void drawHorizontal(Canvas c, RecyclerView parent) {
		// The horizontal case does not check layout direction: the start inset always trims the
		// top and the end inset the bottom.
		final int top = parent.getPaddingTop() + extraPaddingStart;
		final int bottom = parent.getHeight() - parent.getPaddingBottom() - extraPaddingEnd;
		final int childCount = parent.getChildCount() - (skipLast ? 1 : 0);
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			final int left = child.getRight() + params.rightMargin;
			final int right = left + drawable.getIntrinsicHeight();
			drawable.setBounds(left, top, right, bottom);
			drawable.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (((LinearLayoutManager)parent.getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, drawable.getIntrinsicHeight());
		}else{
			outRect.set(0, 0, drawable.getIntrinsicWidth(), 0);
		}
	}

}
