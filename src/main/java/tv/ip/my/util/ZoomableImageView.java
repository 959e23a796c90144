package tv.ip.my.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image that is panned with one finger and zoomed by pinching. The crop area is the view less
 * cropPaddingX/cropPaddingY on each side; offsetX/offsetY move the image from the centre.
 * Default scale 0 fits the whole image in the crop area, 1 fills the crop area with it.
 */
public class ZoomableImageView extends ImageView {

    public interface ImageListener {
    }

    public Bitmap bitmap;
    public ImageListener listener;
    public int defaultScale = 0;
    /**
     * Set by resetScale; pinching keeps scale between minScale and four times minScale.
     */
    public float minScale = 1.0f;
    public float scale = 1.0f;
    public int offsetX = 0;
    public int offsetY = 0;
    public int cropPaddingX = 0;
    public int cropPaddingY = 0;
    public float lastX, lastY;
    public Matrix matrix = new Matrix();
    public ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, with minScale 0.5 the scale stays within 0.5..2.
                scale = Math.max(minScale, Math.min(scale * detector.getScaleFactor(), minScale * 4));
                updateMatrix();
                return true;
            }
        });
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    public void setDefaultScale(int defaultScale) {
        this.defaultScale = defaultScale;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        // A new bitmap always starts at the default scale.
        resetScale();
    }

    public void resetScale() {
        // The crop area is 0 or less before layout; onSizeChanged calls this again once there is a
        // size.
        int width = getWidth() - 2 * cropPaddingX;
        int height = getHeight() - 2 * cropPaddingY;
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }
        float scaleX = (float) width / bitmap.getWidth();
        float scaleY = (float) height / bitmap.getHeight();
        // For example, a 1000x500 crop area and a 2000x2000 bitmap give 0.5 and 0.25: fit uses
        // 0.25, fill uses 0.5.
        minScale = defaultScale == 1 ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        scale = minScale;
        updateMatrix();
    }

    public void updateMatrix() {
        if (bitmap == null) {
            return;
        }
        // keep the image over the crop area: it may move only as far as it is larger than that area
        int maxX = (int) Math.max(0, (bitmap.getWidth() * scale - (getWidth() - 2 * cropPaddingX)) / 2);
        // For example, a 2000 px wide bitmap at 0.5 is 1000 px; over an 800 px crop area that
        // gives maxX 100.
        int maxY = (int) Math.max(0, (bitmap.getHeight() * scale - (getHeight() - 2 * cropPaddingY)) / 2);
        offsetX = Math.max(-maxX, Math.min(offsetX, maxX));
        offsetY = Math.max(-maxY, Math.min(offsetY, maxY));
        // Scale comes first so the translation is in view pixels.
        matrix.setScale(scale, scale);
        matrix.postTranslate(getImageLeft(), getImageTop());
        setImageMatrix(matrix);
    }

    public float getImageLeft() {
        // Left edge of the image in view coordinates; bitmap must not be null.
        return (getWidth() - bitmap.getWidth() * scale) / 2 + offsetX;
    }

    public float getImageTop() {
        return (getHeight() - bitmap.getHeight() * scale) / 2 + offsetY;
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        // Crop area corner in bitmap pixels, 0 when the image starts inside the area.
        int x = Math.max(0, (int) ((cropPaddingX - getImageLeft()) / scale));
        int y = Math.max(0, (int) ((cropPaddingY - getImageTop()) / scale));
        // Limited to what is left of the bitmap from x.
        int width = Math.min(bitmap.getWidth() - x, (int) ((getWidth() - 2 * cropPaddingX) / scale));
        int height = Math.min(bitmap.getHeight() - y, (int) ((getHeight() - 2 * cropPaddingY) / scale));
        // Nothing of the bitmap lies in the crop area.
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetScale();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Pan only with one finger and no pinch under way.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // lastX/lastY advance by the truncated step, so fractions carry over to the
                    // next move.
                    int dx = (int) (event.getX() - lastX);
                    int dy = (int) (event.getY() - lastY);
                    offsetX += dx;
                    offsetY += dy;
                    lastX += dx;
                    lastY += dy;
                    updateMatrix();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // continue with the finger that stays down
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                return true;
        }
        // Down and other events set the reference point, so the first move does not jump.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
