/*
 * Adapter that shows media entries in a DynamicListView, one row each with the URL, the path, a
 * formatted duration and an options button. Rows and ids are read from the list view's
 * getMediaList() rather than from the list given to the constructor, so positions must match that
 * list. Each row's button opens a popup of the media's supported formats, and picking one calls
 * prepare on that media with the chosen item's id.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.ip.mano.R;
import tv.ip.my.util.DynamicListView;

public class MediaListAdapter extends ArrayAdapter<BaseMedia> {

	public DynamicListView listView;
	
	public Context context;
	public LayoutInflater inflater;
	
	/**
	 * Layout inflated for each new row; it is the id passed to the constructor as
	 * textViewResourceId.
	 */
	public int itemLayoutRes;
	
	public MediaListAdapter(Context context, int textViewResourceId, 
			List<BaseMedia> objects, DynamicListView listView) {
		
		super(context, textViewResourceId, objects);
		
		this.context = context;	
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.itemLayoutRes = textViewResourceId;
		
		this.listView = listView;
	}
	
	@Override
	public long getItemId (int position) {

		
		// Out-of-range positions give -1 instead of throwing; in range, the id is the hash of the
		// media's title.
		if (position >= 0 && position < listView.getMediaList().size()) {
			
			BaseMedia m = listView.getMediaList().get(position);
			
			return m.title.hashCode();
		}	
		
		return -1;
	}
	
	@Override
	public boolean hasStableIds() {
		
		// Ids are reported as stable only below API level 20.
		return (Build.VERSION.SDK_INT < 20);
	}

	@Override
    public BaseMedia getItem (int position) {

		
		if (position >= 0 && position < listView.getMediaList().size()) {
			return listView.getMediaList().get(position);
		}
		
		return null;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
    public View getView(int position, View view, ViewGroup parent) {
			
		ViewHolder holder;
		
	    if (view == null) {
			
			// Views are built only when no recycled view is given; the holder stored as the tag
			// lets recycled views skip the lookups.
			view = inflater.inflate(this.itemLayoutRes, null);
			
	 		holder = new ViewHolder();
	 		
	        holder.title = (TextView) view.findViewById(R.id.listText);
	        holder.subtitle = (TextView) view.findViewById(R.id.listSubText);
	        holder.info = (TextView) view.findViewById(R.id.txt_info);
	        SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.listIcon);
	        holder.optionsButton = (ImageButton) view.findViewById(R.id.btn_options);
	        
	        view.setTag(holder);
	    }
	    else {
	    	 holder = (ViewHolder) view.getTag();
	    }
	   
	    BaseMedia m = getItem(position);
	    
	    if (m != null) {
	    	
	    	holder.title.setText(m.url);
	    	
	    	// Visibility is reset first because a recycled row may still have the subtitle hidden
	    	// from an earlier item.
	    	holder.subtitle.setVisibility(View.VISIBLE);
	    	holder.subtitle.setText(m.getPath());
	    	
	    	if (m.getPath().isEmpty()) {
	    		holder.subtitle.setVisibility(View.GONE);
	    	}
	    	
	    	// A zero duration hides the info text. Other values show as h:mm:ss from one hour
	    	// upward, else as m:ss.
	    	if (m.durationSeconds == 0) {
	    		holder.info.setVisibility(View.GONE);
	    	}
	    	else {
	    		
	    		holder.info.setVisibility(View.VISIBLE);
	    		
		    	if (m.durationSeconds >= 3600) {
		    		
		    		// Example: 3725 seconds gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5
		    		// seconds, shown as 1:02:05.
		    		holder.info.setText(String.format("%d:%02d:%02d", 
		    										  TimeUnit.SECONDS.toHours(m.durationSeconds),
	    										  	  TimeUnit.SECONDS.toMinutes(m.durationSeconds) -
											  	      TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(m.durationSeconds)),
										  	      	  TimeUnit.SECONDS.toSeconds(m.durationSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(m.durationSeconds))));
		    	}
		    	else {
		    		// Example: 125 seconds gives 2 minutes, since hours are 0 here, and 125 - 120
		    		// = 5 seconds, shown as 2:05.
		    		holder.info.setText(String.format("%d:%02d", 
	  	      		  TimeUnit.SECONDS.toMinutes(m.durationSeconds) -
		  	      	  TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(m.durationSeconds)),
	  	      	  TimeUnit.SECONDS.toSeconds(m.durationSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(m.durationSeconds))));
		    	}
	    	}
	    	
	    	if (m.isCached()) {
	    		// Keeps the button from taking focus, so the row itself can still receive list
	    		// item clicks.
	    		holder.optionsButton.setFocusable(false);
	    		holder.optionsButton.setOnClickListener(new ItemOptionsClickListener(this, m));
	    	}
	    	else {
	    		// Cleared so a recycled row does not keep the listener of a cached item.
	    		holder.optionsButton.setOnClickListener(null);
	    	}
	    }
	    	
	    return view;
  	}
	
	public static class ViewHolder {	    
	    public TextView title;
	    public TextView subtitle;
	    public TextView info;	    
	    public ImageButton optionsButton;	    
	}
	
	public static class ItemOptionsClickListener implements View.OnClickListener {

		public final BaseMedia media;
		public final MediaListAdapter adapter;
		
		@Override
		public void onClick(View v) {
			
				PopupMenu popup = new PopupMenu(adapter.context, v);
			    popup.setOnMenuItemClickListener(new ItemOptionsMenuListener(this));
			    
			    // Menu item ids start at 1 and follow getSupportedFormats order. With formats a
			    // and b, picking b calls prepare with id 2.
			    int i = 1;
			    
			    for (String q: media.getSupportedFormats()) {
			    	popup.getMenu().add(Menu.NONE, i++, Menu.FLAG_APPEND_TO_GROUP, q);
			    }
			    
			    popup.show();			
			}
		
		public ItemOptionsClickListener(MediaListAdapter adapter, BaseMedia media) {
			
			this.adapter = adapter;
			this.media = media; 
		}
		
		public static class ItemOptionsMenuListener implements PopupMenu.OnMenuItemClickListener {

			public final ItemOptionsClickListener clickListener;
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				clickListener.media.prepare(clickListener.adapter.context, item.getItemId());
				
				// Returning false reports the click as not handled by this listener.
				return false;
			}
			
			public ItemOptionsMenuListener (ItemOptionsClickListener clickListener) {
				
				this.clickListener = clickListener;
			}
		}
	}
		
}
