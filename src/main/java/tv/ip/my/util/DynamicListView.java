package tv.ip.my.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.util.BaseMedia;

/**
 * List of media whose items are reordered by dragging: a long press picks an item up, moving moves it
 * through the list, lifting the finger drops it. An item dropped where it was picked up opens the list's
 * context menu instead.
 */
public class DynamicListView extends ListView {

    public interface ReorderListener {
        void onDragStarted(int position);

        void onItemReordered(int position);
    }

    public ArrayList<BaseMedia> mediaList = new ArrayList<>();
    public ReorderListener listener;
    public int startPosition = -1;
    public int dragPosition = -1;
    public boolean menuPending = false;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // showContextMenuForChild calls this listener first; returning false while the
                // menu is pending lets the list show its context menu instead of starting a new
                // drag.
                if (menuPending) {
                    menuPending = false;
                    return false;
                }
                // Both positions start at the pressed row; startPosition stays put so a drop there
                // can be recognised.
                startPosition = dragPosition = position;
                if (listener != null) {
                    listener.onDragStarted(position);
                }
                return true;
            }
        });
    }

    public ArrayList<BaseMedia> getMediaList() {
        return mediaList;
    }

    public void setMediaList(ArrayList<BaseMedia> list) {
        mediaList = list;
    }

    public void setListener(ReorderListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drag under way the list behaves normally.
        if (dragPosition == -1) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                // Gaps, the row already held and rows past the media (headers or footers) are
                // skipped.
                if (position != INVALID_POSITION && position != dragPosition && position < mediaList.size()) {
                    // Remove then insert moves the item, e.g. dragging index 2 to 4 turns
                    // [a,b,c,d,e] into [a,b,d,e,c].
                    mediaList.add(position, mediaList.remove(dragPosition));
                    dragPosition = position;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drag is ended before the listener runs, so it already sees no drag.
                int dropPosition = dragPosition;
                dragPosition = -1;
                if (listener != null) {
                    listener.onItemReordered(dropPosition);
                }
                // Only a lift, not a cancel, at the start row opens the menu.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dropPosition == startPosition) {
                    menuPending = true;
                    // Child views are indexed from the first visible row.
                    showContextMenuForChild(getChildAt(dropPosition - getFirstVisiblePosition()));
                    menuPending = false;
                }
                // ListView gets the up or cancel so its own touch state ends.
                return super.onTouchEvent(event);
        }
        // Other events during a drag, such as a second finger going down, are consumed.
        return true;
    }
}
