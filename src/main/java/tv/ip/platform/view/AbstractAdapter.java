/*
 * Base RecyclerView adapter that shows a list of models, with an optional header row before them
 * and an optional footer row after them, and hands creation and binding of each kind of row to
 * subclass hooks. When the header is on, every data position is shifted by one, so
 * getItemViewType, getItem and getItemCount must agree on that offset. setData keeps an unfiltered
 * copy in originalDataSet. If a filter and a constraint are active, setData re-runs the filter,
 * whose results replace dataSet on the UI thread; otherwise the new list goes straight to the UI
 * thread. Setting a context-menu host first makes each bound row register for a context menu and
 * remember its model on long press.
 */
package tv.ip.platform.view;

import android.app.Activity;
import android.app.Fragment;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.UiThread;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAdapter<M, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The extremes of int keep the header and footer types apart from TYPE_NORMAL;
	 * onCreateViewHolder tests for them before falling through to the subclass.
	 */
	public static final int TYPE_HEADER = Integer.MIN_VALUE;
	public static final int TYPE_FOOTER = Integer.MAX_VALUE;
	public static final int TYPE_NORMAL = 0;

	protected final String TAG = getClass().getSimpleName();
	protected final Activity activity;
	protected final LayoutInflater inflater;

	@Nullable
	protected List<M> dataSet;
	@Nullable
	protected ArrayList<M> originalDataSet;
	@Nullable
	protected RecyclerViewPlus recyclerView;
	@Nullable
	protected AbstractAdapter<M, VH>.BaseFilter filter;
	@Nullable
	protected CharSequence filterConstraint;

	/**
	 * Model of the row last long-pressed while a context-menu host was set. Changing the data does
	 * not clear it.
	 */
	private M selectedItem;
	private boolean enableHeader = false;
	private boolean enableFooter = false;

	/**
	 * Holds either an Activity or a Fragment; onBindViewHolder tells them apart with instanceof.
	 */
	private Object contextMenuCtx = null;

	/**
	 * With a null themeRes the activity's own inflater is used. Otherwise a clone is wrapped in
	 * the given theme, so inflated rows pick up that style.
	 */
	public AbstractAdapter(Activity activity, @Nullable @StyleRes Integer themeRes) {
		this.activity = activity;
		LayoutInflater baseInflater = LayoutInflater.from(activity);
		if (themeRes == null) {
			inflater = baseInflater;
		}else{
			inflater = baseInflater.cloneInContext(new ContextThemeWrapper(activity, themeRes));
		}
	}

	public void setRecyclerView(RecyclerViewPlus recyclerView) {
		this.recyclerView = recyclerView;
	}

	public void setHeaderEnabled(boolean enabled) {
		enableHeader = enabled;
	}

	public boolean isHeaderEnabled() {
		return enableHeader;
	}

	public void setFooterEnabled(boolean enabled) {
		enableFooter = enabled;
	}

	public boolean isFooterEnabled() {
		return enableFooter;
	}

	/**
	 * Either overload turns on context menus for rows bound after the call. A subclass must then
	 * override onCreateContextMenu, or opening the menu throws.
	 */
	public void setContextMenuEnabled(Fragment fragment) {
		contextMenuCtx = fragment;
	}

	public void setContextMenuEnabled(Activity activity) {
		contextMenuCtx = activity;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			return onCreateHeaderViewHolder(parent);
		}else if (viewType == TYPE_FOOTER) {
			return onCreateFooterViewHolder(parent);
		}else {
			return onCreateCommonViewHolder(parent, viewType);
		}
	}

	public abstract VH onCreateCommonViewHolder(ViewGroup parent, int viewType);

	/**
	 * These defaults throw, so enabling the header means overriding both onCreateHeaderViewHolder
	 * and onBindHeaderViewHolder. The footer has the same pair.
	 */
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		throw new AbstractMethodError("Using header without implementing `onCreateHeaderViewHolder` method");
	}

	public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
		throw new AbstractMethodError("Using footer without implementing `onCreateFooterViewHolder` method");
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (holder.getItemViewType()) {
			case TYPE_HEADER:
				onBindHeaderViewHolder(holder);
				break;
			case TYPE_FOOTER:
				onBindFooterViewHolder(holder);
				break;
			default:
				// getItem removes the header offset. The final model is captured, so the listeners
				// below act on this row's model.
				final M model = getItem(position);
				if (contextMenuCtx != null) {
					if (contextMenuCtx instanceof Activity) {
						((Activity)contextMenuCtx).registerForContextMenu(holder.itemView);
					}else if (contextMenuCtx instanceof Fragment) {
						((Fragment)contextMenuCtx).registerForContextMenu(holder.itemView);
					}
					// The hook gets a ContextMenuInfo wrapping the row's model in place of the
					// menuInfo the framework supplies.
					holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
						public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
							AbstractAdapter.this.onCreateContextMenu(menu, v, new ContextMenuInfo(model));
						}
					});
					holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							selectedItem = model;
							// Returning false leaves the long press unconsumed, so the view goes
							// on to show its registered context menu.
							return false;
						}
					});
				}
				// Unchecked cast: rows that are neither header nor footer were created by
				// onCreateCommonViewHolder, which returns VH.
				onBindCommonViewHolder((VH)holder, model);
				break;
		}
	}

	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
		throw new AbstractMethodError("Using header without implementing `onBindHeaderViewHolder` method");
	}

	public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
		throw new AbstractMethodError("Using footer without implementing `onBindFooterViewHolder` method");
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		throw new AbstractMethodError("Using context menu without implementing `onCreateContextMenu` method");
	}

	public abstract void onBindCommonViewHolder(VH holder, M item);

	/**
	 * Example with header and footer on and 3 items: the count is 5, position 0 is the header,
	 * position 4 (3 + 1) is the footer, and positions 1 to 3 are TYPE_NORMAL. Each non-header,
	 * non-footer position gets TYPE_NORMAL, so a subclass needing several row types must override
	 * this.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0 && enableHeader) {
			return TYPE_HEADER;
		}else if (position == dataSet.size() + (enableHeader ? 1 : 0) && enableFooter) {
			return TYPE_FOOTER;
		}else{
			return TYPE_NORMAL;
		}
	}

	/**
	 * With the header on, position 1 maps to index 0. Any index at or past the end, such as the
	 * footer's, yields null.
	 */
	public M getItem(int position) {
		position -= (enableHeader) ? 1 : 0;
		return (position >= dataSet.size()) ? null : dataSet.get(position);
	}

	@Override
	public int getItemCount() {
		// Before the first setData there is no list, so the adapter reports no rows, not even a
		// header or footer.
		if (dataSet == null) {
			return 0;
		}else {
			return dataSet.size() + (enableHeader ? 1 : 0) + (enableFooter ? 1 : 0);
		}
	}

	@Nullable
	public M getSelectedItem() {
		return selectedItem;
	}

	/**
	 * newDataSet must not be null, because copying it into originalDataSet throws. On the filter
	 * path, dataSet changes only once the filter publishes. Otherwise, on the first call dataSet
	 * is assigned at once so it is non-null. The swap and notifyDataSetChanged then run through
	 * runOnUiThread, which runs at once on the UI thread and posts from other threads. Exceptions
	 * are printed and swallowed.
	 */
	public void setData(final List<M> newDataSet) {
		originalDataSet = new ArrayList<>(newDataSet);
		if (filter != null && filterConstraint != null) {
			filter.filter(filterConstraint);
		}else{
			if (dataSet == null) {
				dataSet = newDataSet;
			}
			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateData(newDataSet);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared by setData and BaseFilter.publishResults, which both reach it on the UI thread.
	 */
	@UiThread
	private void updateData(List<M> newDataSet) {
		dataSet = newDataSet;
		notifyDataSetChanged();
	}

	/**
	 * Clears the listeners set during binding, so a holder reused for another model or for the
	 * header or footer does not keep the old model's listeners.
	 */
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		activity.unregisterForContextMenu(holder.itemView);
		holder.itemView.setOnClickListener(null);
		holder.itemView.setOnLongClickListener(null);
		holder.itemView.setOnCreateContextMenuListener(null);
		super.onViewRecycled(holder);
	}

	/**
	 * Lazily creates a StringFilter unless a subclass has already put another BaseFilter in the
	 * filter field.
	 */
	protected Filter getFilter() {
		if (filter == null) {
			filter = new StringFilter(this);
		}
		return filter;
	}

	/**
	 * The query is stored so that a later setData re-applies it to the new data.
	 */
	public void setFilter(String query) {
		filterConstraint = query;
		getFilter().filter(query);
	}

	/**
	 * Default of one span per position. The grid lookup in RecyclerViewPlus calls this, so an
	 * override can, for example, widen the header.
	 */
	public int getSpanSize(int position) {
		return 1;
	}

	public abstract class BaseFilter extends Filter {

		final AbstractAdapter<M, VH> adapter;

		protected BaseFilter(AbstractAdapter<M, VH> adapter) {
			this.adapter = adapter;
		}

		protected abstract boolean filterItem(M item, String constraint);

		/**
		 * Runs on the Filter's worker thread. It returns null while there is no data yet, and
		 * publishResults ignores that. The constraint is lowercased and trimmed, so "  Abc "
		 * becomes "abc". A blank query such as "  " passes the length check, trims to "", and then
		 * StringFilter matches every item.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			if (adapter.originalDataSet == null) {
				return null;
			}
			List<M> filteredData;
			if (charSequence != null && charSequence.length() != 0) {
				filteredData = new ArrayList<>();
				String constraint = charSequence.toString().toLowerCase().trim();
				for (M item : adapter.originalDataSet) {
					if (filterItem(item, constraint)) {
						filteredData.add(item);
					}
				}
			} else {
				// An empty or null constraint yields a fresh copy of all items, so later changes
				// to dataSet leave originalDataSet untouched.
				filteredData = new ArrayList<>(adapter.originalDataSet);
			}
			FilterResults filterResults = new FilterResults();
			filterResults.count = filteredData.size();
			filterResults.values = filteredData;
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<M> filteredData = (List<M>)results.values;
			adapter.updateData(filteredData);
		}

	}

	public class StringFilter extends BaseFilter {

		protected StringFilter(AbstractAdapter<M, VH> adapter) {
			super(adapter);
		}

		@Override
		protected boolean filterItem(M item, String constraint) {
			// Case-insensitive substring match on toString. An item printing "Sports HD" matches
			// the constraint "hd".
			return item.toString().toLowerCase().contains(constraint);
		}

	}

	/**
	 * Carries the long-pressed row's model to onCreateContextMenu.
	 */
	protected class ContextMenuInfo implements ContextMenu.ContextMenuInfo {

		public final M item;

		public ContextMenuInfo(M item) {
			this.item = item;
		}

	}

}
