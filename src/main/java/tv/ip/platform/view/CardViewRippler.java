/*
 * CardView that, on API 21 and up, wraps its current background in a ripple tinted with the
 * theme's colorControlHighlight and makes itself clickable. It also feeds touches headed for its
 * children to its own onTouchEvent, so the ripple plays when a child handles the press.
 */
package tv.ip.platform.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import androidx.cardview.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import tv.ip.platform.R;

public class CardViewRippler extends CardView {

	public CardViewRippler(Context context) {
		super(context);
		setupRipple(context);
	}

	public CardViewRippler(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupRipple(context);
	}

	public CardViewRippler(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupRipple(context);
	}

	private void setupRipple(Context context) {
		if (Build.VERSION.SDK_INT < 21) {
			return;
		} 
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorControlHighlight, typedValue, true);
		int color = typedValue.data;
		// The existing background becomes the ripple's content layer, so the card keeps its look
		// under the ripple.
		Drawable drawable = new RippleDrawable(ColorStateList.valueOf(color), getBackground(), null);
		setBackground(drawable);
		setClickable(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT >= 21) {
			// The card sees the event before it is dispatched onward. The result of super is
			// returned unchanged, so children still receive the touch.
			onTouchEvent(event);
		}
		return super.onInterceptTouchEvent(event);
	}

}
