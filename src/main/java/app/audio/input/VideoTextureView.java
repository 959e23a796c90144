/*
 * Shows one participant's video in a TextureView. Raw BGRA frames are copied into a Bitmap and
 * drawn straight onto the view's SurfaceTexture. VP9, H264 and H265 frames are queued to a lazily
 * built DecoderThread, whose MediaCodec renders into a Surface made from the same texture. Until
 * frames arrive, and again once they stop for avatarTimeoutMs unless the view is persistent, a
 * circle-cropped avatar is drawn instead. Every size change goes through setAspectRatio and
 * configureTransform, which posts the scaling matrix to the UI thread. initView must run before
 * the first onMediaUpdate because it creates the handler, and compressed decoding waits for
 * onSurfaceTextureAvailable to set surfaceReady.
 */
package app.audio.input;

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
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import app.call.audio.AppController;
import app.chat.ui.VideoFragment;
import app.model.StatisticsLog;
import app.ui.listeners.BaseVideoActivity.ConferenceListener;
import app.util.DecoderThread;
import app.stream.ChatMessage;

import tv.ip.mano.R;

/**
 * Acts as the media sink for VideoFragment, as its own SurfaceTextureListener, and as the listener
 * its DecoderThread reports to.
 */
public class VideoTextureView extends TextureView implements VideoFragment.MediaListener, TextureView.SurfaceTextureListener, DecoderThread.DecoderListener {

    public Context context;
    public ConferenceListener listener;
    public SurfaceTexture surfaceTexture;
    public Bitmap frameBitmap;

    public Long mediaId;

    /**
     * Size of the content currently shown, either the video or the avatar, in its own pixels;
     * configureTransform scales from it and skips all work while either value is zero.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;

    /**
     * Last known size of the view's surface, refreshed by the surface callbacks and by
     * configureTransform.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * When true and no avatar is shown, video is scaled to cover the whole view and overflow is
     * cropped; otherwise it is scaled to fit inside.
     */
    public boolean cropToFill = false;
    public boolean inPipMode = false;


    /**
     * Raw screen position of the last ACTION_DOWN, used to tell a tap from a drag on ACTION_UP.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Distance between the finger and the view's top-left margin, kept during a picture-in-picture
     * drag so the view does not jump under the finger.
     */
    public int dragOffsetX;
    public int dragOffsetY;
    public boolean dragging = false;

    public String label = "";

    public Handler handler;
    public Runnable showAvatarTask;
    /**
     * True while the avatar, rather than video, owns the surface; it also halves the scale and
     * disables cropToFill in configureTransform.
     */
    public boolean displayingAvatar = true;
    public Bitmap avatarBitmap;

    /**
     * A persistent view never schedules the avatar timeout, so the last frame stays on screen when
     * the stream pauses.
     */
    public boolean persistent = false;
    public int avatarTimeoutMs = 7000;
    public Bitmap croppedAvatar;
    public boolean highQuality = false;
    public int frameRotation = 0;
    /**
     * Holds the latest frame's duration value; the logs print it and setAspectRatio passes it to
     * onChannelUpdate.
     */
    public Long frameTimestamp = 0L;
    public ChatMessage.PixelFormat frameFormat = ChatMessage.PixelFormat.UNKNOWN;

    /**
     * Size of the frames being drawn, or of the avatar while it is shown; for BGRA it also sizes
     * frameBitmap and the surface buffer.
     */
    public int bufferWidth;
    public int bufferHeight;
    /**
     * When both are nonzero and differ from the buffer size, decodeFrame adopts them as the new
     * buffer size before decoding.
     */
    public int pendingWidth;
    public int pendingHeight;

    public DecoderThread decoder;
    /**
     * Set once a decoder has been built for the current stream; clearing it makes the next
     * compressed frame build a new DecoderThread.
     */
    public boolean decoderReady = false;
    /**
     * Frames counted since lastStatsTime; the count is written to the statistics log about once
     * per second and then reset.
     */
    public int frameCount = 0;
    public long lastStatsTime = 0;
    public String codecName = "";
    /**
     * True only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; decodeFrame
     * ignores frames while it is false.
     */
    public boolean surfaceReady = false;

    /**
     * Raises the priority of the thread that builds the view, takes the display name and the
     * full-screen flag from AppController, and registers itself for surface callbacks. The mediaId
     * is compared after unboxing, so a null id throws a NullPointerException.
     */
    public VideoTextureView(ConferenceListener listener, Context context, Long chatMessage, String label, boolean persistent, boolean highQuality) {
        super(context);

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

        this.context = context;
        this.listener = listener;
        this.mediaId = chatMessage;
        setSurfaceTextureListener(this);
        this.label = AppController.instance.getDisplayName(label);
        cropToFill = AppController.instance.isFullScreenMode();
        Log.d("TextureView", "Contructor: "+this.label + " - mediaId: "+chatMessage);

        // A mediaId of -1 starts without an avatar on screen, so initView's avatar loading does
        // not resize the view to the avatar.
        if(mediaId == -1){
            displayingAvatar = false;
        }

        this.persistent = persistent;
        this.highQuality = highQuality;
    }

    /**
     * Builds croppedAvatar from avatarBitmap. It draws a filled circle whose diameter is the
     * avatar's width, then draws the avatar through SRC_IN so only the pixels inside the circle
     * remain. For a 200x300 avatar the circle is centred at (100,150) with radius 100, so the top
     * and bottom 50 rows end up transparent. With no avatar, croppedAvatar becomes null, and
     * showAvatar then draws nothing.
     */
    public final void cropAvatar() {
        Log.d("TextureView", "ajustAvatar " + label + " - mediaId: " + frameTimestamp);

        Bitmap bitmap = null;
        Bitmap originalAvatar = avatarBitmap;

        Log.d("TextureView", "getCroppedBitmap " + label + " - mediaId: " + frameTimestamp);
        if (originalAvatar != null) {
            bitmap = Bitmap.createBitmap(originalAvatar.getWidth(), originalAvatar.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            final int color = 0xff000000;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, originalAvatar.getWidth(), originalAvatar.getHeight());

            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent so everything outside the circle stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(originalAvatar.getWidth() / 2, originalAvatar.getHeight() / 2, originalAvatar.getWidth() / 2, paint);
            // SRC_IN keeps the avatar's pixels only where the circle already has coverage, so the
            // paint color matters only through its alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(originalAvatar, rect, rect, paint);

            Log.d("TextureView", "getCroppedBitmap after " + label + " - mediaId: " + frameTimestamp);
        }

        croppedAvatar = bitmap;
    }

    /**
     * Asks the decoder thread to stop and removes this stream's row from the statistics log. It
     * does not clear decoder or decoderReady; onMediaUpdate clears decoderReady itself before
     * calling here.
     */
    public void release(){
        Log.d("TextureView", "destroy " +label + " - mediaId: " + frameTimestamp);
        if(decoder != null) {
            decoder.requestStop();
        }
        StatisticsLog log = AppController.instance.statisticsLog;
        if(log.statsEntries.containsKey(mediaId)){
            log.statsEntries.remove(mediaId);
        }
    }

    /**
     * Creates the handler that runs the avatar timeout on the calling thread's looper, installs
     * the touch handling, and picks one of three avatar sources. In the download branch, cropping
     * and drawing happen on a background thread and the method returns early; in the other
     * branches it crops synchronously at the end.
     */
    public void initView() {

        Log.d("TextureView", "init " + label + " - mediaId: " + frameTimestamp);
        handler = new Handler();
        showAvatarTask = new Runnable() {
            public void run() {
                showAvatar();
            }
        };

        // Uses raw screen coordinates because the view itself moves while it is dragged, which
        // would shift view-relative coordinates.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int action = event.getAction();

                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {

                        touchDownX = X;
                        touchDownY = Y;

                        // For example, a finger down at x=500 on a view with leftMargin 420 gives
                        // an offset of 80; a later move to x=600 sets leftMargin to 520.
                        if (inPipMode) {
                            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();

                            dragOffsetX = X - lParams.leftMargin;
                            dragOffsetY = Y - lParams.topMargin;
                        }

                        return true;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    // After a drag, the final top-left position is reported through
                    // onItemLongClicked. A drag shorter than 10dp on both axes is also passed on
                    // as a tap: at density 3, moves of 24px and 9px are 8dp and 3dp, so onTouch
                    // fires.
                    case MotionEvent.ACTION_UP: {
                        if (dragging) {
                            int xPos = X - dragOffsetX;
                            int yPos = Y - dragOffsetY;
                            listener.onItemLongClicked(mediaId, xPos, yPos);

                            float pixelMoveX = X - touchDownX;
                            float pixelMoveY = Y - touchDownY;
                            int MIN_CLICK_DISTANCE_DP = 10;
                            float dpMoveX = pixelMoveX / getResources().getDisplayMetrics().density;
                            float dpMoveY = pixelMoveY / getResources().getDisplayMetrics().density;

                            // A drag that barely moved still counts as a tap
                            if (Math.abs(dpMoveX) < MIN_CLICK_DISTANCE_DP && Math.abs(dpMoveY) < MIN_CLICK_DISTANCE_DP) {
                                listener.onTouch(mediaId, event);
                            }
                        } else {
                            listener.onTouch(mediaId, event);
                        }

                        dragging = false;
                        // Clears the drag flag so the next touch sequence starts as a tap.
                        return false;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        return false;
                    // MOVE is always consumed, but the view only moves and counts as dragging in
                    // picture-in-picture mode.
                    case MotionEvent.ACTION_MOVE:
                        if (inPipMode) {
                            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                            lParams.leftMargin = X - dragOffsetX;
                            lParams.topMargin = Y - dragOffsetY;
                            view.setLayoutParams(lParams);
                            dragging = true;
                        }
                        return true;
                }

                return false;
            }
        });


        // In a full-screen call the bundled call avatar is decoded synchronously, and the view is
        // sized to it only while the avatar is due to be shown.
        if (AppController.instance.isFullScreenMode() && AppController.instance.isInCall()) {
            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_screen_avatar_call_big);
            Log.d("TextureView", "Call Avatar " + label + " - mediaId: " + frameTimestamp);
            if (displayingAvatar) {
                setAspectRatio(avatarBitmap.getWidth(), avatarBitmap.getHeight());
            }
        } else {
            // Outside room mode the user's avatar is fetched over HTTP on a separate thread, so
            // the network work stays off the caller's thread.
            if (!AppController.instance.isRoomMode()) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            URL url_value = new URL(AppController.instance.settings.getUserAvatarUrl(label));
                            HttpURLConnection connection = null;

                            connection = (HttpURLConnection) url_value.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream is = connection.getInputStream();
                            // decodeStream returns null for data it cannot decode, so the null
                            // checks below guard the resize; cropAvatar then leaves croppedAvatar
                            // null.
                            avatarBitmap = BitmapFactory.decodeStream(is);
                            Log.d("TextureView", "User Avatar " + label + " - mediaId: " + frameTimestamp);
                            if (displayingAvatar && avatarBitmap != null) {
                                setAspectRatio(avatarBitmap.getWidth(), avatarBitmap.getHeight());
                            }
                            cropAvatar();
                        } catch (Exception e) {
                            e.printStackTrace();
                            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_big);
                            Log.d("TextureView", "Default Avatar " + label + " - mediaId: " + frameTimestamp);
                            if (displayingAvatar && avatarBitmap != null) {
                                setAspectRatio(avatarBitmap.getWidth(), avatarBitmap.getHeight());
                            }
                            cropAvatar();
                        } finally {
                            // Runs on the download thread whether the fetch worked or not;
                            // showAvatar posts its transform to the UI thread itself.
                            if (displayingAvatar) {
                                showAvatar();
                            }

                        }
                    }
                };
                Thread myThread = new Thread(runnable, "TextureView: Download User Avatar");
                myThread.start();
                return;
            } else {
                // Room mode uses the bundled class avatar instead of a per-user image.
                avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.classes_avatar);
                if (displayingAvatar) {
                    setAspectRatio(avatarBitmap.getWidth(), avatarBitmap.getHeight());
                }
            }
        }
        cropAvatar();
    }


    /**
     * Entry point for every incoming frame. A change of pixel format after the first frame tears
     * the view's decoding down and asks the listener to rebuild the user. BGRA frames are drawn
     * directly, while compressed frames go to decodeFrame. Each frame then restarts the avatar
     * timeout and clears the message.
     */
    @Override
    public void onMediaUpdate(ChatMessage chatMessage) {

        long time0 = System.currentTimeMillis();

        // The UNKNOWN start value means the first frame never counts as a format change.
        if(frameFormat != ChatMessage.PixelFormat.UNKNOWN && chatMessage.format != frameFormat){
            surfaceReady = false;
            decoderReady = false;
            release();
            listener.onUserUpdated(mediaId, label, persistent, highQuality);
        }

        // The local copy shadows the field but holds the same value for the branch tests below.
        ChatMessage.PixelFormat frameFormat = chatMessage.format;
        this.frameFormat = chatMessage.format;
        if(frameFormat == ChatMessage.PixelFormat.BGRA) {
            try {
                // The bitmap is rebuilt whenever rotation, size or duration differ from the last
                // frame, and the aspect ratio and transform are refreshed along with it.
                if (frameBitmap == null || frameRotation != chatMessage.rotation || bufferWidth != chatMessage.width || bufferHeight != chatMessage.height || frameTimestamp != chatMessage.duration) {
                    frameBitmap = null;
                    frameRotation = chatMessage.rotation;
                    frameTimestamp = chatMessage.duration;
                    bufferWidth = chatMessage.width;
                    bufferHeight = chatMessage.height;
                    setAspectRatio(bufferWidth, bufferHeight);
                    configureTransform(viewWidth, viewHeight);
                    frameBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
                }

                try {
                    SurfaceTexture surfaceTexture = this.surfaceTexture;
                    if (surfaceTexture == null) {
                        throw new Exception("ST null on entry");
                    }
                    // Sizing the surface buffer to the frame lets a bitmap drawn at 0,0 fill it
                    // exactly, while configureTransform handles scaling to the view.
                    surfaceTexture.setDefaultBufferSize(bufferWidth, bufferHeight);

                    Surface sr = new Surface(surfaceTexture);
                    Canvas canvas = null;
                    try {
                        canvas = sr.lockCanvas(null);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A canvas that could not be locked still needs its Surface released; the
                    // thrown exception is caught just below, so the frame is skipped.
                    if (canvas == null) {
                        sr.release();
                        throw new Exception("canvas == null");
                    }

                    // copyPixelsFromBuffer needs at least width*height*4 bytes for ARGB_8888, for
                    // example 921,600 bytes for 640x360; shorter data throws and is caught below.
                    ByteBuffer buffer = ByteBuffer.wrap(chatMessage.data);
                    frameBitmap.copyPixelsFromBuffer(buffer);
                    canvas.drawBitmap(frameBitmap, 0, 0, null);

                    sr.unlockCanvasAndPost(canvas);

                    sr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Runs even when drawing failed, so the statistics entry is refreshed at most once
                // per second with an empty codec string for raw frames.
                long time1 = System.currentTimeMillis();
                if(time1 >= lastStatsTime + 1000){
                    AppController.instance.statisticsLog.putEntry(mediaId, "", label);
                    frameCount = 0;
                    lastStatsTime = time1;
                }
                frameCount++;
            }

            // The first raw frame switches from the avatar to video and resizes the transform to
            // the frame.
            if (displayingAvatar) {
                displayingAvatar = false;
                setAspectRatio(bufferWidth, bufferHeight);
                configureTransform(viewWidth, viewHeight);
            }

        }// VP9, H264 and H265
        else if(frameFormat == ChatMessage.PixelFormat.VP9 || frameFormat == ChatMessage.PixelFormat.H264 || frameFormat == ChatMessage.PixelFormat.H265){
            try{
                decodeFrame(chatMessage);
            }catch (Exception e){
                e.printStackTrace();
                if (decoder != null)
                    decoder.requestStop();
                decoderReady = false;
            }
            // On the first compressed frame the avatar is painted over with black once, because
            // the decoder draws only when it has output. If no canvas is available, returning also
            // skips the timeout reset and the clear below for this frame.
            if (displayingAvatar && surfaceTexture != null) {
                displayingAvatar = false;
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
                    return;
                }
                canvas.drawColor(Color.BLACK);
                surface.unlockCanvasAndPost(canvas);
                surface.release();
            }
        }

        // Each frame cancels the pending avatar task and, unless the view is persistent, schedules
        // a new one. The avatar therefore returns avatarTimeoutMs after the last frame, 7000ms by
        // default.
        handler.removeCallbacks(showAvatarTask);
        if (!persistent) {
            handler.postDelayed(showAvatarTask, avatarTimeoutMs);
        }

        chatMessage.clear();
    }


    /**
     * Feeds one compressed frame to the decoder, building and starting the decoder on first use.
     * It does nothing until the surface exists. Non-key frames are discarded until the decoder has
     * accepted its first frame. It also writes a per-second statistics line naming the codec, size
     * and frame count.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void decodeFrame(ChatMessage chatMessage) throws IOException {

        if(!surfaceReady){
            return;
        }

        ChatMessage.PixelFormat frameFormat = chatMessage.format;
        frameTimestamp = chatMessage.duration;

        // A pending size is applied here, before decoding, so the transform already matches the
        // incoming stream.
        if(pendingWidth != 0 && pendingHeight != 0 && (pendingWidth != bufferWidth || pendingHeight != bufferHeight)){
            bufferWidth = pendingWidth;
            bufferHeight = pendingHeight;
            setAspectRatio(bufferWidth,  bufferHeight);
            configureTransform(viewWidth, viewHeight);
        }

        // An unsupported format leaves mime empty, so no decoder is built and decoderReady stays
        // false.
        if(!decoderReady) {
            String mime = "";
            if(frameFormat == ChatMessage.PixelFormat.H264){
                codecName = "h264";
                mime = MediaFormat.MIMETYPE_VIDEO_AVC;
            }
            else if(frameFormat == ChatMessage.PixelFormat.H265){
                codecName = "h265";
                mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
            }
            else if(frameFormat == ChatMessage.PixelFormat.VP9){
                codecName = "vp9";
                mime = MediaFormat.MIMETYPE_VIDEO_VP9;
            }

            if(!mime.isEmpty()){
                decoder = new DecoderThread(mime, highQuality);
                Log.d("MediaCodecDecoder", "Start");
                if (!decoder.active) {
                    decoder.active = true;
                    decoder.start();
                }
                // The decoder renders into a Surface built on this view's own texture, so decoded
                // frames appear without any drawing here.
                Surface decoderSurface = new Surface(getSurfaceTexture());
                Log.d("MediaCodecDecoder", "SetSurface");
                if (decoder.surface == null) {
                    decoder.surface = decoderSurface;
                }
                // Decoder callbacks are delivered on the main looper; the context must be an
                // Activity or this cast throws.
                Handler mainHandler = new Handler(((Activity)context).getMainLooper());
                decoder.listener = this;
                decoder.handler = mainHandler;
                String manufacturer = android.os.Build.MANUFACTURER;
                // These numbers are only the format's starting size; two manufacturer and model
                // pairs get larger values, one of them depending on decoder.flipped.
                int width = 640;
                int height = 360;
                if("Amlogic".equalsIgnoreCase(manufacturer) && "STV-2000".equalsIgnoreCase(android.os.Build.MODEL)){
                    if(decoder.flipped){
                        width = 1920;
                        height = 1080;
                    }else{
                        width = 1280;
                        height = 720;
                    }
                }else if("AZW".equalsIgnoreCase(manufacturer) && "GTKing".equalsIgnoreCase(android.os.Build.MODEL)){
                    width = 1280;
                    height = 720;
                }
                Surface outputSurface = decoder.surface;
                Log.d("MediaCodecDecoder", "Configure");
                // The codec is configured at most once per DecoderThread, and only once it has an
                // output surface.
                if (decoder.started) {
                    Log.e("MediaCodecDecoder", "Decoder is already configured");
                } else if (decoder.surface == null) {
                    Log.d("MediaCodecDecoder", "Surface is not available/set yet.");
                } else {
                    Log.d("MediaCodecDecoder", "Configure: mv: " + decoder.flipped + " " + decoder.mimeType + " " + width + " x " + height);
                    MediaFormat format = MediaFormat.createVideoFormat(decoder.mimeType, width, height);
                    decoder.codec = MediaCodec.createDecoderByType(decoder.mimeType);
                    long configureTime = System.nanoTime() / 1000L;
                    decoder.codec.configure(format, outputSurface, null, 0);
                    Log.d("MediaCodecDecoder", "Decoder configured.");
                    decoder.codec.start();
                    Log.d("MediaCodecDecoder", "Decoder initialized.");
                    decoder.started = true;
                }
                // Set even when configuration was skipped, so later frames reach the logged checks
                // below instead of building another decoder.
                decoderReady = true;
            }
        }
        if(decoderReady){
            if(!decoder.active) {
                Log.e("MediaCodecDecoder", "Thread NOT RUNNING 0 data ignored");
            }
            else if(decoder.surface == null || !decoder.surface.isValid()) {
                Log.e("MediaCodecDecoder", "mSurface == null || !mSurface.isValid()");
            }
            else if(!decoder.started){
                Log.e("MediaCodecDecoder", "Decoder not configured");
            }
            else if(!chatMessage.keyFrame && !decoder.ready)
            {
                // Frames are dropped until the first flagged frame reaches the decoder
                chatMessage.clear();
            }else{
                if (!decoder.started) {
                    Log.e("MediaCodecDecoder", "Decoder is not configured yet.");
                } else {
                    ChatMessage frame = new ChatMessage();
                    frame.setEncodedFrame(chatMessage.data, chatMessage.length, chatMessage.width, chatMessage.height, chatMessage.stride, chatMessage.timestamp, chatMessage.duration, true);
                    // A full queue is emptied entirely rather than trimmed by one, so the newest
                    // frame is accepted and the backlog it replaces is dropped.
                    if (decoder.inputQueue.remainingCapacity() <= 0) {
                        decoder.inputQueue.clear();
                    }
                    if (decoder.inputQueue.remainingCapacity() > 0) {
                        decoder.inputQueue.add(frame);
                    } else {
                        Log.e("MediaCodecDecoder", "decodeData: bufferQueue size exceeded Frame dropped: " + decoder.inputQueue.size() + " - flags: " + frame.keyFrame);
                    }
                }
                // Once any frame is queued, later non-key frames are accepted too.
                decoder.ready = true;
            }
        }

        // Produces, for example, "(h264 1280x720@30 fps)" when 30 frames were decoded in the last
        // second.
        long time1 = System.currentTimeMillis();
        if(time1 >= lastStatsTime + 1000){
            String stat = "("+ codecName+" "+bufferWidth + "x" + bufferHeight+"@"+frameCount+" fps)";
            AppController.instance.statisticsLog.putEntry(mediaId, stat, label);
            frameCount = 0;
            lastStatsTime = time1;
        }
        frameCount++;
    }

    /**
     * Recomputes the matrix for the current view size, for example after cropToFill or inPipMode
     * has changed.
     */
    public void refreshTransform(){
        configureTransform(viewWidth, viewHeight);
    }

    /**
     * Records the view size, then builds the matrix on the UI thread, where setTransform and
     * requestLayout must run. setRectToRect undoes TextureView's default stretching of the buffer
     * to the view, leaving the content at its own size and centred. postScale then fits or fills.
     * Example: view 1080x1920, video 640x360. Fit uses min(1920/360, 1080/640) = 1.6875, giving
     * 1080x607.5 centred. Fill uses 5.33, giving about 3413x1920 with the sides cropped. While the
     * avatar shows outside picture-in-picture, the scale is halved.
     */
    public final void configureTransform(int w, int h) {

        Log.d("TextureView", "configureTransform " + label + " - mediaId: " + frameTimestamp);

        try {
            viewWidth = w;
            viewHeight = h;

            // Any failure before posting, such as a context that is not an Activity, is silently
            // ignored.
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips zero sizes, which would otherwise divide by zero in the scale.
                    if (videoWidth <= 0 || videoHeight <= 0) return;
                    Log.d("TextureView", "configureTransform - w: " + viewWidth + " - h: " + viewHeight + " " + label + " - mediaId: " + frameTimestamp);
                    Matrix matrix = new Matrix();

                    RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
                    RectF bufferRect = null;

                    bufferRect = new RectF(0, 0, videoWidth, videoHeight);

                    float centerX = viewRect.centerX();
                    float centerY = viewRect.centerY();

                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

                    float scale;
                    if (cropToFill && !displayingAvatar) {
                        scale = Math.max(
                                (float) viewHeight / videoHeight,
                                (float) viewWidth / videoWidth);
                    } else {
                        scale = Math.min(
                                (float) viewHeight / videoHeight,
                                (float) viewWidth / videoWidth);
                    }

                    if (displayingAvatar && !inPipMode) scale = scale / 2;

                    Log.d("TextureView", "configureTransform - scale: " + scale + " - centerX: " + centerX + " - centerY: " + centerX + " - displayingAvatar: " + displayingAvatar + " " + label + " - mediaId: " + frameTimestamp);

                    matrix.postScale(scale, scale, centerX, centerY);

                    try {
                        Log.d("TextureView", "setTransform before " + label + " - mediaId: " + frameTimestamp);
                        setTransform(matrix);
                        Log.d("TextureView", "setTransform after " + label + " - mediaId: " + frameTimestamp);
                        Log.d("TextureView", "requestLayout before " + label + " - mediaId: " + frameTimestamp);
                        requestLayout();
                        Log.d("TextureView", "requestLayout after " + label + " - mediaId: " + frameTimestamp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Only clears the flag; it neither redraws the surface nor cancels the pending avatar task.
     */
    public void hideAvatar(){
        Log.d("TextureView", "hideAvatar " + label + " - mediaId: " + frameTimestamp);
        displayingAvatar = false;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    /**
     * Stores the content size used by configureTransform and reports it to the listener. Zero is
     * accepted and makes configureTransform do nothing, while a negative value throws.
     */
    public void setAspectRatio(int videoWidth, int videoHeight) {

        Log.d("TextureView", "setAspectRatio - w: " + videoWidth + " - h: " + videoHeight + " " + label + " - mediaId: " + frameTimestamp);
        if (videoWidth < 0 || videoHeight < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        listener.onChannelUpdate(frameTimestamp, videoWidth, videoHeight);
    }

    /**
     * Keeps the new texture and its size and tells the listener this view is ready. It draws the
     * avatar if one is loaded and still due, and otherwise resizes to the current buffer.
     * surfaceReady is set last, so decodeFrame starts only after this setup.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture capturedFrame, int w, int h) {

        Log.d("TextureView", "onSurfaceTextureAvailable - w: " + w + " - h: " + h + " " + label + " - mediaId: " + frameTimestamp);
        listener.onItemSelected(this, mediaId);
        viewWidth = w;
        viewHeight = h;
        surfaceTexture = capturedFrame;

        if (avatarBitmap != null && displayingAvatar) {
            showAvatar();
        } else {
            setAspectRatio(bufferWidth, bufferHeight);
            configureTransform(viewWidth, viewHeight);
        }

        surfaceReady = true;
    }

    /**
     * Stops decoding because its output surface is gone. Returning false tells TextureView not to
     * release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("TextureView", "onSurfaceTextureDestroyed " + label + " - mediaId: " + frameTimestamp);
        surfaceReady = false;
        if(decoder != null) {
            decoder.requestStop();
            decoderReady = false;
        }
        return false;
    }

    /**
     * Unlike the available callback, this one also requires the cropped avatar before redrawing
     * it.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        Log.d("TextureView", "onSurfaceTextureSizeChanged - w: " + w + " - h: " + h + " " + label + " - mediaId: " + frameTimestamp);
        viewWidth = w;
        viewHeight = h;

        if (avatarBitmap != null && croppedAvatar != null && displayingAvatar) {
            showAvatar();
        } else {
            setAspectRatio(bufferWidth, bufferHeight);
            configureTransform(viewWidth, viewHeight);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Only stores the size; nothing is resized or redrawn until the next transform update.
     */
    public void setBufferSize(int bufferWidth, int bufferHeight) {
        this.bufferWidth = bufferWidth;
        this.bufferHeight = bufferHeight;
    }

    /**
     * Draws the avatar into the surface at the avatar's own size: the circular crop normally, or
     * the full image in picture-in-picture. displayingAvatar becomes true only after a successful
     * draw. The early returns for a missing surface, missing bitmaps or no canvas skip the
     * trailing resize; it runs only after a draw or a caught exception.
     */
    public void showAvatar() {
        Log.d("TextureView", "showAvatar " + label + " - mediaId: " + frameTimestamp);
        try {

            if (surfaceTexture == null) return;
            if (avatarBitmap == null || croppedAvatar == null) return;

            bufferWidth = avatarBitmap.getWidth();
            bufferHeight = avatarBitmap.getHeight();

            setAspectRatio(bufferWidth, bufferHeight);
            configureTransform(viewWidth, viewHeight);

            // The buffer is sized to the avatar so drawing at 0,0 fills it, and the transform then
            // halves it outside picture-in-picture.
            surfaceTexture.setDefaultBufferSize(bufferWidth, bufferHeight);
            Surface sr = new Surface(surfaceTexture);

            Canvas canvas = null;
            try {
                canvas = sr.lockCanvas(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (canvas == null) {
                sr.release();
                return;
            }

            canvas.drawBitmap(inPipMode ? avatarBitmap : croppedAvatar, 0, 0, null);
            sr.unlockCanvasAndPost(canvas);

            sr.release();
            displayingAvatar = true;
            Log.d("TextureView", "showAvatar - complete " + label + " - mediaId: " + frameTimestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setAspectRatio(bufferWidth, bufferHeight);
        configureTransform(viewWidth, viewHeight);
    }

    /**
     * Only stores the flag; touch dragging, the avatar choice and the scale pick it up on their
     * next use.
     */
    public void setInPipMode(boolean inPipMode){
        this.inPipMode = inPipMode;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("TextureView", "onAttachedToWindow: " + mediaId + " " +label + " - mediaId: " + frameTimestamp);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("TextureView", "onDetachedFromWindow: " + mediaId + " " +label + " - mediaId: " + frameTimestamp);
    }
}
