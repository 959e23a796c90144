/*
 * Displays one participant's media in a TextureView. Raw BGRA frames are copied into a bitmap and
 * drawn onto a Surface wrapped around the view's SurfaceTexture; H.264, H.265 and VP9 buckets go
 * to a MediaCodecDecoder that renders into the view's SurfaceTexture. A Handler timer switches
 * back to an avatar bitmap after five seconds without frames; the avatar comes from a background
 * download or a bundled resource. Each content switch sets the aspect ratio through setAspectRatio
 * and then calls configureTransform, which builds the view matrix on the UI thread. init must run
 * before the first onVideoData, and the surface callbacks supply mSurfaceTexture and
 * surfaceTextureAvailable, which gate drawing and decoder creation.
 */
package tv.ip.my.myheart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.util.MediaCodecDecoder;
import tv.ip.my.util.MediaCodecWrapper;
import tv.ip.myheart.VideoBucket;

public class MyTextureView extends TextureView
        implements VideoFragment.MediaViewInterface, TextureView.SurfaceTextureListener, MediaCodecWrapper.OutputFormatChangedListener, MediaCodecDecoder.OutputFormatChangedListener {

    /**
     * mMediaId identifies this view to the listener and the statistics; mediaId further down is
     * overwritten from each bucket and is used in logs and in renderARGB's reallocation check.
     */
    private Long mMediaId;
    private Context mContext;
    private MyVideoActivity.ChannelActivityInterface mListener;

    /**
     * Content dimensions that configureTransform fits into the view; while either is zero,
     * configureTransform returns without changing the transform.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    /**
     * Set once from isCall(); while video rather than the avatar is shown, it makes
     * configureTransform pick the larger scale, so the content fills the view and overflows on one
     * axis.
     */
    private boolean mag = false;
    private boolean inPip = false;
    private boolean isTouching = false;
    private boolean isSliding = false;
    private float x1, dx;
    private float x2, dy;
    private float y1, y2;
    /**
     * Reusable ARGB_8888 bitmap sized to the current BGRA stream; renderARGB reallocates it when
     * the size, dimensions or media id change.
     */
    private Bitmap buffer;
    private Bitmap mAvatar;
    /**
     * Circle-masked copy of mAvatar built by ajustAvatar; showAvatar draws nothing unless both
     * bitmaps exist.
     */
    private Bitmap mAvatarCircle;
    private SurfaceTexture mSurfaceTexture;

    private String mNick = "";

    /**
     * Starts true, so the avatar is drawn first; the constructor clears it for media id -1.
     */
    private boolean displayingAvatar = true;
    /**
     * mVideoStream* hold the size of whatever is currently drawn (video or avatar);
     * lastVideoStream* hold only the last size the decoder reported.
     */
    private int mVideoStreamWidth, mVideoStreamHeight;
    int lastVideoStreamWidth, lastVideoStreamHeight;
    private int mVideoViewWidth, mVideoViewHeight;
    private Handler noVideoTimer;
    private Runnable noVideoTimerRunnable;
    /**
     * Idle time after the last frame before showAvatar runs.
     */
    private int NO_VIDEO_TIMER_MS = 5000; //5 seconds.

    private int bufferSize = 0;

    private Long mediaId = 0L;

    /**
     * UNKNOWN until the first bucket arrives, so the first bucket can never count as a type
     * change.
     */
    VideoBucket.Type lastVideoType = VideoBucket.Type.UNKNOWN;

    private MediaCodecDecoder decoder;
    /**
     * True once a decoder has been configured against the surface; it is cleared whenever the
     * decoder stops, so the next compressed bucket builds a new one.
     */
    private boolean decoderReady = false;

    /**
     * frames counts renders in the current one-second window that starts at lastFPS
     * (milliseconds); type is the codec label in the stats text.
     */
    private int frames = 0;
    private long lastFPS = 0;
    private long lastInfo = 0;
    private String type = "";
    
    /**
     * Callbacks a host offers so views can register as delegates and report touches.
     */
    public interface MyTextureViewInterface {
        public void setDelegate(VideoFragment.MediaViewInterface delegate, Long mediaId);
        public void removeDelegate(Long mediaId);
        public void onTextureViewTouch(Long mediaId, MotionEvent event);
    }

    /**
     * Set last in onSurfaceTextureAvailable and cleared on destroy or type change;
     * renderCompressedVideo drops buckets while it is false.
     */
    boolean surfaceTextureAvailable = false;

    public MyTextureView(MyVideoActivity.ChannelActivityInterface channelActivityInterface,
                         Context context, Long mediaId, String nick) {
        super(context);

        // Raises the priority of the thread that runs the constructor, not of any later decoder or
        // download thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        mContext = context;
        mListener = channelActivityInterface;
        mMediaId = mediaId;
        setSurfaceTextureListener(this);

        // The nick has its bot suffix removed before it is used for the avatar URL, the stats and
        // the logs.
        mNick = AppController.getInstance().removeBotSuffix(nick);

        mag = AppController.getInstance().isCall();

        Log.d("TextureView", "Contructor: " + mNick + " - mediaId: " + mediaId);

        // Media id -1 starts with no avatar, so the first layout uses the stream size.
        if (mMediaId == -1L)
            displayingAvatar = false;
    }

    /**
     * Handler() binds to the looper of the calling thread, so init must run on a thread with a
     * Looper, and the five-second timer later runs showAvatar there.
     */
    public void init() {
        Log.d("TextureView", "init " + mNick + " - mediaId: " + mediaId);

        noVideoTimer = new Handler();
        noVideoTimerRunnable = new Runnable() {
            public void run() {
                showAvatar();
            }
        };

        // Notify the listener when a touch is released
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_DOWN is what lets this listener receive the later ACTION_UP;
                // only the release reaches the listener, and a cancel just resets the flags.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        isSliding = false;
                        isTouching = false;
                        return false;

                    case MotionEvent.ACTION_UP:
                        mListener.onTextureViewTouch(mMediaId, event);
                        return false;
                }

                return false;
            }
        });

        // In audio-only calls the bundled call avatar is decoded synchronously; otherwise the
        // user's avatar is fetched off the UI thread.
        if (AppController.getInstance().isCall() && AppController.getInstance().isAudioOnly()) {
            mAvatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_screen_avatar_call_big);
            Log.d("TextureView", "Call Avatar " + mNick + " - mediaId: " + mediaId);
            if (displayingAvatar) {
                setAspectRatio(mAvatar.getWidth(), mAvatar.getHeight());
            }
            ajustAvatar();
        }
        else {
            // Any failure in the download (bad URL, network, stream) falls back to the bundled
            // default avatar. If decodeStream returns null, the aspect ratio is left alone and
            // getCircleBitmap yields null, so showAvatar draws nothing.
            Runnable avatarDownloader = new Runnable() {
                public void run() {
                    try {
                        URL url = new URL(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(mNick));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        mAvatar = BitmapFactory.decodeStream(input);
                        Log.d("TextureView", "User Avatar " + mNick + " - mediaId: " + mediaId);
                        if (displayingAvatar && mAvatar != null) {
                            setAspectRatio(mAvatar.getWidth(), mAvatar.getHeight());
                        }
                        ajustAvatar();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        mAvatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_avatar_big);
                        Log.d("TextureView", "Default Avatar " + mNick + " - mediaId: " + mediaId);
                        if (displayingAvatar && mAvatar != null) {
                            setAspectRatio(mAvatar.getWidth(), mAvatar.getHeight());
                        }
                        ajustAvatar();
                    }
                    finally {
                        // Runs whether or not the download succeeded, so an avatar is drawn as
                        // soon as one exists, unless video has already taken over.
                        if (displayingAvatar)
                            showAvatar();
                    }
                }
            };

            Thread displayAvatarThread = new Thread(avatarDownloader, "TextureView: Download User Avatar");
            displayAvatarThread.start();
        }
    }

    /**
     * Stops the decoder if one exists and removes the statistics entry for mMediaId.
     */
    public void destroy() {
        Log.d("TextureView", "destroy " + mNick + " - mediaId: " + mediaId);
        if (decoder != null)
            decoder.Stop();
        AppController.getInstance().getStatistics().removeVideoStats(mMediaId);
    }

    /**
     * Zero is accepted; configureTransform treats a zero dimension as unknown.
     */
    public void setAspectRatio(int width, int height) {
        Log.d("TextureView", "setAspectRatio - w: " + width + " - h: " + height + " " + mNick + " - mediaId: " + mediaId);
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
    }

    public void configureTransform() {
        configureTransform(mVideoViewWidth, mVideoViewHeight);
    }

    /**
     * Example with a 1080x1920 view and a 640x480 ratio: setRectToRect shrinks the view to 640x480
     * centred at (540,960). The scale is min(1920/480=4, 1080/640=1.6875) = 1.6875, so the content
     * shows at 1080x810, letterboxed. With mag and video the scale is max = 4, so it shows at
     * 2560x1920 and is cropped horizontally. With the avatar outside PiP the scale halves to 0.84,
     * giving 540x405.
     */
    private void configureTransform(final int vwidth, final int vheight) {
        Log.d("TextureView", "configureTransform " + mNick + " - mediaId: " + mediaId);

        try {
            // The size is stored on the caller's thread, and the UI runnable reads the fields when
            // it runs, so it uses the newest ratio and size even if they change before it
            // executes.
            mVideoViewWidth = vwidth;
            mVideoViewHeight = vheight;

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRatioWidth <= 0 || mRatioHeight <= 0) {
                        return;
                    }

                    Log.d("TextureView", "configureTransform - w: " + mVideoViewWidth + " - h: " + mVideoViewHeight + " " + mNick + " - mediaId: " + mediaId);
                    Matrix matrix = new Matrix();
                    RectF viewRect = new RectF(0, 0, mVideoViewWidth, mVideoViewHeight);
                    RectF bufferRect = new RectF(0, 0, mRatioWidth, mRatioHeight);
                    float centerX = viewRect.centerX();
                    float centerY = viewRect.centerY();

                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                    float scale = Math.min(((float) mVideoViewHeight / mRatioHeight), ((float) mVideoViewWidth / mRatioWidth));
                    if (mag && !displayingAvatar) {
                        scale = Math.max(((float) mVideoViewHeight / mRatioHeight), ((float) mVideoViewWidth / mRatioWidth));
                    }
                    if (displayingAvatar && !inPip) {
                        scale /= 2;
                    }
                    Log.d("TextureView", "configureTransform - scale: " + scale + " - centerX: " + centerX + " - centerY: " + centerX + " - displayingAvatar: " + displayingAvatar + " " + mNick + " - mediaId: " + mediaId);
                    matrix.postScale(scale, scale, centerX, centerY);
                    try {
                        Log.d("TextureView", "setTransform before " + mNick + " - mediaId: " + mediaId);
                        setTransform(matrix);
                        Log.d("TextureView", "setTransform after " + mNick + " - mediaId: " + mediaId);

                        Log.d("TextureView", "requestLayout before " + mNick + " - mediaId: " + mediaId);
                        requestLayout();
                        Log.d("TextureView", "requestLayout after " + mNick + " - mediaId: " + mediaId);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onVideoData(VideoBucket result) {
        long currentTime = System.currentTimeMillis();

        // A change of encoding, such as VP9 to BGRA, stops the decoder and asks the listener to
        // recreate the view; this instance still renders the current bucket.
        if (lastVideoType != VideoBucket.Type.UNKNOWN && result.getType() != lastVideoType) {
            surfaceTextureAvailable = false;
            decoderReady = false;
            destroy();
            mListener.recreateView(mMediaId, mNick);
        }

        lastVideoType = result.getType();

        // The first BGRA frame replaces the avatar and resizes the transform to the stream.
        if (result.getType() == VideoBucket.Type.BGRA) {
            renderARGB(result);
            if (displayingAvatar) {
                displayingAvatar = false;
                setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
                configureTransform(mVideoViewWidth, mVideoViewHeight);
            }
        }
        else if (result.getType() == VideoBucket.Type.VP9 || result.getType() == VideoBucket.Type.H264 || result.getType() == VideoBucket.Type.H265) {
            try {
                renderCompressedVideo(result);
            }
            catch (Exception e) {
                e.printStackTrace();
                if (decoder != null)
                    decoder.Stop();
                decoderReady = false;
            }
            // When the first compressed bucket arrives, the surface is filled black once to
            // replace the avatar. If no canvas can be locked, the method returns before rearming
            // the timer and freeing the bucket.
            if (displayingAvatar && mSurfaceTexture != null) {
                displayingAvatar = false;
                Surface surface = new Surface(mSurfaceTexture);
                Canvas canvas = null;
                try {
                    canvas = surface.lockCanvas(null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (canvas == null) {
                    surface.release();
                    return;
                }
                canvas.drawColor(Color.BLACK);
                surface.unlockCanvasAndPost(canvas);
                surface.release();
            }
        }

        // Each frame pushes the avatar timer back by five seconds, so the avatar returns only
        // after that much silence.
        noVideoTimer.removeCallbacks(noVideoTimerRunnable);
        noVideoTimer.postDelayed(noVideoTimerRunnable, NO_VIDEO_TIMER_MS);

        // The bucket is released here after rendering.
        result.free();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void renderCompressedVideo(VideoBucket result) throws IllegalStateException, IOException {
        // Buckets are dropped until the surface exists, because the decoder needs a Surface built
        // from it.
        if (!surfaceTextureAvailable)
            return;

        mediaId = result.getMediaId();

        // The decoder size is restored when mVideoStream* was changed to something else. Example:
        // showAvatar set it to a 200x200 avatar while the decoder last reported 1280x720, so it
        // goes back to 1280x720 and the transform is redone.
        if (lastVideoStreamWidth != 0 && lastVideoStreamHeight != 0 &&
                (lastVideoStreamWidth != mVideoStreamWidth || lastVideoStreamHeight != mVideoStreamHeight)) {

            mVideoStreamWidth = lastVideoStreamWidth;
            mVideoStreamHeight = lastVideoStreamHeight;
            setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
            configureTransform(mVideoViewWidth, mVideoViewHeight);
        }

        // Only H264, H265 and VP9 map to a MIME type; any other type leaves mime empty, and no
        // decoder is created.
        if (!decoderReady) {
            String mime = "";
            if (result.getType() == VideoBucket.Type.H264) {
                mime = "video/avc";
                type = "h264";
            }
            else if (result.getType() == VideoBucket.Type.H265) {
                mime = "video/hevc";
                type = "h265";
            }
            else if (result.getType() == VideoBucket.Type.VP9) {
                mime = MediaFormat.MIMETYPE_VIDEO_VP9;
                type = "vp9";
            }

            if (!mime.isEmpty()) {
                decoder = new MediaCodecDecoder(mime);
                decoder.Start();

                Surface surface = new Surface(getSurfaceTexture());
                decoder.SetSurface(surface);
                // Format changes are delivered on the main looper, so outputFormatChanged runs on
                // the UI thread.
                Handler mHandler = new Handler(((Activity)mContext).getMainLooper());
                decoder.setOutputFormatChangedListener(this, mHandler);
                decoder.Configure();
                decoderReady = true;
            }
        }
        if (decoderReady) {
            decoder.OnRecvEncodedData(result);
        }

        long currentTime = System.currentTimeMillis();
        // Once per second, publishes text like "(h264 1280x720@30 fps)", where the count covers
        // the finished window. The counter is incremented after the check, so the frame that opens
        // a window counts toward the next report.
        if (currentTime >= lastFPS + 1000) {
            String stats = "(" + type + " " + mVideoStreamWidth + "x" + mVideoStreamHeight + "@" + frames + " fps)";
            AppController.getInstance().getStatistics().setVideoStats(mMediaId, stats, mNick);
            frames = 0;
            lastFPS = currentTime;
        }
        frames++;
    }

    private void renderARGB(VideoBucket result) {
        try {
            // Any change in byte size, dimensions or media id rebuilds the bitmap and the
            // transform before drawing.
            if (buffer == null || bufferSize != result.getSize() || mVideoStreamWidth != result.getWidth() || mVideoStreamHeight != result.getHeight() || mediaId != result.getMediaId()) {
                buffer = null;
                bufferSize = result.getSize();
                mediaId = result.getMediaId();
                mVideoStreamWidth = result.getWidth();
                mVideoStreamHeight = result.getHeight();
                setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
                configureTransform(mVideoViewWidth, mVideoViewHeight);
                buffer = Bitmap.createBitmap(mVideoStreamWidth, mVideoStreamHeight, Bitmap.Config.ARGB_8888);
            }

            try {
                SurfaceTexture surfaceTexture = mSurfaceTexture;
                if (surfaceTexture == null) {
                    throw new Exception("ST null on entry");
                }
                // Matching the buffer size to the stream lets the bitmap draw 1:1 at the origin.
                // copyPixelsFromBuffer copies the bucket's bytes unchanged, so they must cover
                // width*height*4 bytes.
                surfaceTexture.setDefaultBufferSize(mVideoStreamWidth, mVideoStreamHeight);
                Surface surface = new Surface(surfaceTexture);
                Canvas canvas = null;
                try {
                    canvas = surface.lockCanvas(null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (canvas == null) {
                    surface.release();
                    throw new Exception("canvas == null");
                }
                ByteBuffer src = ByteBuffer.wrap(result.getBuffer());
                buffer.copyPixelsFromBuffer(src);
                canvas.drawBitmap(buffer, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
                surface.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Stats are refreshed with empty text once a second, even when drawing failed.
            long currentTime = System.currentTimeMillis();
            if (currentTime >= lastFPS + 1000) {
                AppController.getInstance().getStatistics().setVideoStats(mMediaId, "", mNick);
                frames = 0;
                lastFPS = currentTime;
            }
            frames++;
        }
    }

    /**
     * The avatar's own size becomes the stream size, and it is drawn at the origin into a buffer
     * of that size; the on-screen scale comes from configureTransform, which halves it outside
     * PiP. Early returns skip the final transform update.
     */
    public void showAvatar() {
        Log.d("TextureView", "showAvatar " + mNick + " - mediaId: " + mediaId);
        try {
            if (mSurfaceTexture == null || mAvatar == null ||  mAvatarCircle == null) return;
            mVideoStreamWidth = mAvatar.getWidth();
            mVideoStreamHeight = mAvatar.getHeight();
            setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
            configureTransform(mVideoViewWidth, mVideoViewHeight);
            mSurfaceTexture.setDefaultBufferSize(mVideoStreamWidth, mVideoStreamHeight);
            Surface surface = new Surface(mSurfaceTexture);
            Canvas canvas = null;
            try {
                canvas = surface.lockCanvas(null);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (canvas == null) {
                surface.release();
                return;
            }

            if (inPip)
                canvas.drawBitmap(mAvatar, 0, 0, null);
            else
                canvas.drawBitmap(mAvatarCircle, 0, 0, null);

            surface.unlockCanvasAndPost(canvas);
            surface.release();

            // Set only after the avatar has actually been posted to the surface.
            displayingAvatar = true;
            Log.d("TextureView", "showAvatar - complete " + mNick + " - mediaId: " + mediaId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
        configureTransform(mVideoViewWidth, mVideoViewHeight);
    }

    /**
     * Only clears the flag; nothing is redrawn until the next frame.
     */
    public void hideAvatar() {
        Log.d("TextureView", "hideAvatar " + mNick + " - mediaId: " + mediaId);
        displayingAvatar = false;
    }

    /**
     * Must follow every change of mAvatar so the circle copy matches it.
     */
    private void ajustAvatar() {
        Log.d("TextureView", "ajustAvatar " + mNick + " - mediaId: " + mediaId);
        mAvatarCircle = getCircleBitmap(mAvatar);
    }

    /**
     * The circle is centred with radius half the width, and SRC_IN keeps source pixels only inside
     * it. For a 200x300 image, the circle at (100,150) with radius 100 leaves the top and bottom
     * 50 pixels transparent. A null input returns null.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        Log.d("TextureView", "getCroppedBitmap " + mNick + " - mediaId: " + mediaId);
        if(bitmap == null)
            return null;

        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);

        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        Log.d("TextureView", "getCroppedBitmap after " + mNick + " - mediaId: " + mediaId);
        return output;
    }

    /**
     * The border width is display density truncated to int (2.75 gives 2 px; below 1 gives 0), and
     * the output grows by twice that on each axis with a white frame. bitmap must be non-null.
     */
    public Bitmap getBorderedBitmap(Bitmap bitmap) {
        int borderSize = (int)this.getResources().getDisplayMetrics().density;
        Log.d("TextureView", "getCroppedBitmap " + mNick + " - mediaId: " + mediaId);
        RectF rectBorder = new RectF(borderSize, borderSize, bitmap.getWidth() + borderSize, bitmap.getHeight() + borderSize);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + borderSize * 2, bitmap.getHeight() + borderSize * 2, bitmap.getConfig());
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(bitmap, null, rectBorder,  null);

        return output;
    }

    /**
     * Only stores the flag; it takes effect at the next showAvatar or configureTransform.
     */
    public void setInPipMode(boolean value) {
        inPip = value;
    }

    /**
     * Only stores the size; the transform is not updated until something calls setAspectRatio and
     * configureTransform.
     */
    public void setStreamSize(int width, int height) {
        mVideoStreamWidth = width;
        mVideoStreamHeight = height;
    }

    /**
     * Registers this view as the delegate for mMediaId and records the surface and its size before
     * setting surfaceTextureAvailable, so decoder creation can't start before mSurfaceTexture is
     * set.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d("TextureView", "onSurfaceTextureAvailable - w: " + width + " - h: " + height + " " + mNick + " - mediaId: " + mediaId);
        mListener.setDelegate(this, mMediaId);
        mVideoViewWidth = width;
        mVideoViewHeight = height;
        mSurfaceTexture = surfaceTexture;
        if (mAvatar != null && displayingAvatar) {
            showAvatar();
        }
        else {
            setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
            configureTransform(mVideoViewWidth, mVideoViewHeight);
        }
        surfaceTextureAvailable = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d("TextureView", "onSurfaceTextureSizeChanged - w: " + width + " - h: " + height + " " + mNick + " - mediaId: " + mediaId);
        mVideoViewWidth = width;
        mVideoViewHeight = height;
        if (mAvatar != null && mAvatarCircle != null && displayingAvatar) {
            showAvatar();
        }
        else {
            setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
            configureTransform(mVideoViewWidth, mVideoViewHeight);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d("TextureView", "onSurfaceTextureDestroyed " + mNick + " - mediaId: " + mediaId);
        surfaceTextureAvailable = false;
        if (decoder != null) {
            decoder.Stop();
            decoderReady = false;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("TextureView", "onAttachedToWindow: " + mMediaId + " " + mNick + " - mediaId: " + mediaId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("TextureView", "onDetachedFromWindow: " + mMediaId + " " + mNick + " - mediaId: " + mediaId);
    }

    /**
     * Records the size in both current and last fields, so renderCompressedVideo can restore it
     * after the avatar has overwritten the current pair.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void outputFormatChanged(MediaCodecWrapper sender, MediaFormat format) {
        int nw = format.getInteger("width");
        int nh = format.getInteger("height");
        Log.d("TextureView", "outputFormatChanged - w: " + nw + " - h: " + nh + " " + mNick + " - mediaId: " + mediaId);
        mVideoStreamWidth = nw;
        lastVideoStreamWidth = nw;
        mVideoStreamHeight = nh;
        lastVideoStreamHeight = nh;
        setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
        configureTransform(mVideoViewWidth, mVideoViewHeight);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void outputFormatChanged(int nw, int nh) {
        Log.d("TextureView", "outputFormatChanged - w: " + nw + " - h: " + nh + " " + mNick + " - mediaId: " + mediaId);
        mVideoStreamWidth = nw;
        lastVideoStreamWidth = nw;
        mVideoStreamHeight = nh;
        lastVideoStreamHeight = nh;
        setAspectRatio(mVideoStreamWidth, mVideoStreamHeight);
        configureTransform(mVideoViewWidth, mVideoViewHeight);
    }

    @Override
    public void closed() {
        if (decoder != null) {
            decoder.Stop();
            decoderReady = false;
        }
    }
}
