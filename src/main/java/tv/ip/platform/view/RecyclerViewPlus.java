/*
 * RecyclerView that links itself back to an AbstractAdapter and shows an empty view whenever a
 * layout finds no data rows. It enables an attached SwipeRefreshLayout only while the first item
 * is fully visible. In grid mode it measures a sample item layout each time its bounds change and
 * sets the span count to as many items as fit, but never fewer than the given minimum. Each
 * position's span comes from AbstractAdapter.getSpanSize.
 */
package tv.ip.platform.view;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class RecyclerViewPlus extends RecyclerView {

	private SwipeRefreshLayout swipeRefreshLayout;
	@Nullable
	private View emptyView;
	private int gridMinSpans;
	private int gridItemLayoutId;

	/**
	 * Posted after the span count changes, so the new count is applied in a later layout pass
	 * instead of inside the current onLayout.
	 */
	private Runnable layoutRequester = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public RecyclerViewPlus(Context context) {
		super(context);
	}

	public RecyclerViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This overload takes an AbstractAdapter and hands it a reference back to this view.
	 */
	public void setAdapter(AbstractAdapter adapter) {
		super.setAdapter(adapter);
		adapter.setRecyclerView(this);
	}

	public void setLinearLayout() {
		setLayoutManager(new LinearLayoutManager(getContext()));
	}

	public void setGridLayout(int layoutId, final int minSpans) {
		setGridLayout(layoutId, minSpans, LinearLayoutManager.VERTICAL);
	}

	public GridLayoutManager setGridLayout(int layoutId, final int minSpans, int orientation) {
		// The initial count of 2 is replaced by the first layout whose bounds changed.
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, orientation, false);
		gridMinSpans = minSpans;
		gridItemLayoutId = layoutId;
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				Adapter adapter = getAdapter();
				if (! (adapter instanceof AbstractAdapter)) {
					// With any adapter other than an AbstractAdapter, every item spans minSpans
					// columns.
					return minSpans;
				}
				return ((AbstractAdapter)adapter).getSpanSize(position);
			}
		});
		setLayoutManager(layoutManager);
		return layoutManager;
	}

	public void setSwipeRefreshLayout(final @Nullable SwipeRefreshLayout swipeRefreshLayout) {
		this.swipeRefreshLayout = swipeRefreshLayout;
	}

	public void setEmptyView(View view) {
		emptyView = view;
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		if (swipeRefreshLayout == null) {
			return;
		} 
		// With no children there is nothing to scroll past, so pull-to-refresh stays available.
		if (getChildCount() == 0) {
			swipeRefreshLayout.setEnabled(true);
			return;
		}
		LayoutManager layoutManager = getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			// Refresh is enabled only when position 0, which is the header when one is on, is
			// fully visible. GridLayoutManager extends LinearLayoutManager, so grids take this
			// branch too.
			int firstCompletelyVisibleItemPosition = ((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();
			swipeRefreshLayout.setEnabled(firstCompletelyVisibleItemPosition == 0);
		}else if (layoutManager instanceof StaggeredGridLayoutManager) {
			// In a staggered grid, any span whose first fully visible item is position 0 counts as
			// being at the top.
			int[] firstCompletelyVisibleItemPositionArray = ((StaggeredGridLayoutManager)layoutManager).findFirstCompletelyVisibleItemPositions(null);
			boolean valid = false;
			for (int firstCompletelyVisibleItemPosition : firstCompletelyVisibleItemPositionArray) {
				if (firstCompletelyVisibleItemPosition == 0) {
					valid = true;
					break;
				}
			}
			swipeRefreshLayout.setEnabled(valid);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Adapter adapter = getAdapter();
		if (emptyView != null && adapter != null) {
			// Header and footer rows are subtracted so only data rows count. With both on and no
			// data, 2 - 2 = 0 shows the empty view. Visibility is set only when it differs from
			// the current value.
			int dataItemCount = adapter.getItemCount();
			if (adapter instanceof AbstractAdapter) {
				AbstractAdapter<?, ?> abstractAdapter = (AbstractAdapter)adapter;
				if (abstractAdapter.isHeaderEnabled()) {
					dataItemCount--;
				}
				if (abstractAdapter.isFooterEnabled()) {
					dataItemCount--;
				}
			}
			if (dataItemCount <= 0) {
				if (emptyView.getVisibility() != View.VISIBLE) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}else{
				if (emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}
			}
		}
		// The span count is recomputed only when the view's bounds changed.
		if (! changed) {
			return;
		}
		LayoutManager layout = getLayoutManager();
		if (layout instanceof GridLayoutManager) {
			final GridLayoutManager gridLayoutManager = ((GridLayoutManager)layout);
			View tempView = LayoutInflater.from(getContext()).inflate(gridItemLayoutId, this, false);
			// The sample item is measured without constraints. Example: 1080px of width and a
			// 320px item give 3 spans, and with minSpans 2 the count stays 3.
			int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			tempView.measure(spec, spec);
			int itemViewWidth = tempView.getMeasuredWidth();
			int maxSpans = getMeasuredWidth() / itemViewWidth;
			int spanCount = Math.max(gridMinSpans, maxSpans);
			gridLayoutManager.setSpanCount(spanCount);
			post(layoutRequester);
		}
	}

}
