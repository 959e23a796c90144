/*
 * Shows a single picture or video full screen, in one of three modes chosen from the launching
 * intent's extras. In the first mode it downloads a remote image on a background thread. In the
 * second it opens a local file, either decoding an image with EXIF rotation or showing a video
 * preview and opening a player. In the third, pick mode, it asks for storage permission, opens the
 * system gallery picker and shows the chosen item. The send button then returns the item's URI and
 * mime type to the caller. In pick mode, back and toolbar navigation re-run the permission
 * request, which reopens the picker instead of closing the screen.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.call.audio.AppController;
import app.ui.listeners.BaseActivity;
import app.util.MessageActions;

import tv.ip.mano.R;
import tv.ip.my.util.ZoomableImageView;
import tv.ip.permission.PermissionListener;

public class MyImageViewActivity extends BaseActivity implements ZoomableImageView.ImageListener {
    public static final int DEFAULT_VALUE = 0;

    public ZoomableImageView imageViewer;
    public SimpleDraweeView previewImage;
    public ImageButton playButton;
    public RelativeLayout rootView;
    public FloatingActionButton sendButton;
    public Toolbar toolbar;
    /**
     * Name passed through AppController.getMediaUrl to build the download address; when set it
     * takes priority over imageFileUri.
     */
    public String imageFileUrl;
    public String imageFileUri;
    /**
     * True in pick mode, which routes back/navigation to requestStoragePermission and makes the
     * send button visible.
     */
    public boolean requestPickImage;
    /**
     * Set from the "mime" extra, with "image/jpeg" as the default; its "image" or "video" prefix
     * picks both the gallery collection to browse and the way a local file is displayed.
     */
    public String mimeType;
    /**
     * Filled by onActivityResult and read only when the send button is pressed; it stays null
     * until a pick succeeds, so pressing send earlier finishes without setting a result.
     */
    public Uri resultUri;
    public String resultMimeType;
    
    /**
     * Callback for requestStoragePermission; granting launches the gallery picker and denying
     * closes the screen.
     */
    public PermissionListener permissionListener = new PermissionListener() {
        
        @Override
        public void onPermissionGranted() {
            
            // A mimeType that starts with neither "image" nor "video" launches nothing, leaving
            // the screen open.
            if( mimeType.startsWith( "image" ) ) {
                
                Intent intent = new Intent( Intent.ACTION_PICK );
                intent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeType );
                try {
                    // Request code 1 must match the check at the top of onActivityResult, or the
                    // picked item would be ignored.
                    startActivityForResult( intent, 1 );
                }
                catch( ActivityNotFoundException ex ) {
                    Toast.makeText( MyImageViewActivity.this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
                }
                
            }
            else if( mimeType.startsWith( "video" ) ) {
                
                Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI );
                intent.setType( mimeType );
                
                try {
                    startActivityForResult( intent, 1 );
                }
                catch( ActivityNotFoundException ex ) {
                    Toast.makeText( MyImageViewActivity.this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
                }
            }
        }
        
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // Denial ends the activity, so pick mode cannot continue without storage access.
            MyImageViewActivity.this.finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Only results from the picker launched by permissionListener are handled; cancelling the
        // picker (any other result code) closes the screen.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {

                // A null intent with RESULT_OK is ignored, leaving the previous view and result as
                // they were.
                if( data==null )return;

                try {
                    String contentPath;
                    String contentMimeType = null;

                    Uri fileUri = data.getData();
                    final String[] sourceColumns = {
                            MediaStore.Images.Media.DATA,
                            MediaStore.MediaColumns.MIME_TYPE
                    };
                    // Resolves the picked content URI to a filesystem path and its real mime type,
                    // which then decide how the item is displayed, regardless of the mime type
                    // that was requested.
                    Cursor cursor = getContentResolver().query(fileUri,
                            sourceColumns, null, null, null);
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor
                                .getColumnIndex(sourceColumns[0]);
                        int mimeTypeColumnIndex = cursor
                                .getColumnIndex(sourceColumns[1]);
                        contentPath = cursor.getString(columnIndex);
                        contentMimeType = cursor.getString(mimeTypeColumnIndex);
                        this.resultMimeType = contentMimeType;
                        this.resultUri = Uri.parse("file://" + contentPath);
                        cursor.close();
                        // A missing path is treated like a failed query so the user gets the
                        // invalid-file dialog instead of a decode attempt.
                        if (contentPath==null) throw new Exception("contentPath==null");
                    }
                    catch (Exception e) {
                        // The dialog cannot be cancelled, so its OK button is the only way out,
                        // and that button reopens the picker through requestStoragePermission.
                        dismissAuthDialog();
                        deprecatedDialog = new AlertDialog.Builder(this)
                                .setTitle("Arquivo inv\u00e1lido")
                                .setMessage("Selecione imagens ou v\u00eddeos.")
                                .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                        requestStoragePermission();
                                    }
                                })
                                .setCancelable(false)
                                .show();

                        return;
                    }


                    if( contentMimeType.startsWith( "image" ) ) {
                        
                        // Decodes with bounds of 1280 by 1280 so large photos are not loaded at
                        // full size; a null bitmap ends the screen with a toast.
                        final Bitmap bitmap = MessageActions.decodeSampledBitmap( contentPath, 1280, 1280);
                        if( bitmap==null ) {
                            Toast.makeText( this, R.string.load_image_failed, Toast.LENGTH_SHORT ).show();
                            finish();
                        }
                        else {

                            // Both offsets are zeroed before the new bitmap is set so the viewer
                            // starts unpanned; the same four steps appear wherever an image is
                            // shown.
                            imageViewer.offsetX = 0;
                            imageViewer.offsetY = 0;
                            imageViewer.setBitmap(bitmap);
                            imageViewer.setListener(MyImageViewActivity.this);
                            imageViewer.setVisibility(View.VISIBLE);
                            previewImage.setVisibility( View.GONE );
                            playButton.setVisibility( View.GONE );
                        }
                    }
                    else if( contentMimeType.startsWith( "video" ) ) {

                        imageViewer.setVisibility( View.GONE );
                        previewImage.setVisibility( View.VISIBLE );
                        playButton.setVisibility( View.VISIBLE );

                        previewImage.setImageURI(Uri.parse("file://" + contentPath));

                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openVideo(contentPath);
                            }
                        });

                        this.resultUri = data.getData();
                    }
                    else {
                        // Items that are neither image nor video get the same dialog as a failed
                        // query, which restarts the pick.
                        dismissAuthDialog();
                        deprecatedDialog = new AlertDialog.Builder(this)
                                .setTitle("Arquivo inv\u00e1lido")
                                .setMessage("Selecione imagens ou v\u00eddeos.")
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                dialog.dismiss();
                                                requestStoragePermission();
                                            }
                                        })
                                .setCancelable(false)
                                .show();
                    }
                }
                catch ( Exception e ){
                    Toast.makeText( this, R.string.load_image_failed, Toast.LENGTH_SHORT ).show();
                }
            }
            else {
                finish();
            }
        }

    }

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_image_view );

        // On Lollipop and above the window draws its own translucent system bars, which is why the
        // toolbar is padded further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // ARGB colours: the status bar is black at alpha 0x99, a little more opaque than the
            // navigation bar at 0x66.
            w.setStatusBarColor(0x99000000);
            w.setNavigationBarColor(0x66000000);
        }

        Bundle bundle = getIntent().getExtras();

        if( bundle!=null ){

            imageFileUrl = bundle.getString( "IMAGE_FILE_URL", null );
            imageFileUri = bundle.getString( "IMAGE_FILE_URI", null );
            requestPickImage = bundle.getBoolean( "REQUEST_PICK_IMAGE", false );
            mimeType = bundle.getString( "mime", "image/jpeg" );

            // With no URL, no URI and no pick request there is nothing to show, so the activity
            // finishes before any view lookups.
            if( imageFileUrl==null && imageFileUri==null && !requestPickImage ) {
                finish();
                return;
            }

            toolbar = (Toolbar) findViewById( R.id.app_bar );
            if( toolbar!=null ) {
                toolbar.setTitle("");
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                setSupportActionBar( toolbar );

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if( requestPickImage )requestStoragePermission();
                        else finish();
                    }
                });

                // set top padding to support a translucent status bar
                int statusBarHeight = 0;
                // Looks up the platform's translucent-decor flag by name; a result of 0 means the
                // resource does not exist, and the padding then stays 0.
                int resourceId = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
                if (resourceId != 0) {
                    boolean hasTranslucentStatusbar = getResources().getBoolean(resourceId);
                    if (hasTranslucentStatusbar) {
                        // translucent statusbar detected
                        // set margin to show statusbar under translucent statusbar
                        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        statusBarHeight = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
                    }
                }

                // Pushes the toolbar's content below the status bar height, or leaves it at the
                // top when no translucent bar was detected.
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }

            imageViewer = (ZoomableImageView) findViewById( R.id.imageViewer );
            previewImage = (SimpleDraweeView) findViewById( R.id.imageViewer2 );
            playButton = (ImageButton) findViewById( R.id.btn_play );
            rootView = (RelativeLayout) findViewById ( R.id.root_view );
            sendButton = (FloatingActionButton) findViewById( R.id.btn_send );

            // The empty listener makes the root view consume taps so they do not reach anything
            // behind it.
            rootView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // consume clicks on the background
                }
            });

            if( requestPickImage ) {
                if(sendButton!=null){
                    sendButton.setVisibility( View.VISIBLE );
                    sendButton.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The caller receives the URI in the intent data and the mime type
                            // under "mime", the same key onCreate reads.
                            if( resultUri!=null ) {
                                Intent intent = new Intent();

                                intent.setData( resultUri );
                                intent.putExtra( "mime", resultMimeType );
                                setResult( Activity.RESULT_OK, intent );
                            }

                            finish();
                        }
                    } );
                }

                // Starts the pick flow right away; the picker opens from onPermissionGranted.
                requestStoragePermission();

            }
            else {

                if (sendButton != null)sendButton.setVisibility( View.GONE );

                if( imageFileUrl!=null ) {

                    // Network I/O cannot run on the main thread, so the download and decode happen
                    // on a new thread and only the view updates are posted back with
                    // runOnUiThread.
                    Runnable runnableDownloadImage = new Runnable() {
                        @Override
                        public void run() {

                            try {

                                URL url = new URL(AppController.instance.getMediaUrl(imageFileUrl));
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                final Bitmap bmp = BitmapFactory.decodeStream(input);

                                MyImageViewActivity.this.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        imageViewer.offsetX = 0;
                                        imageViewer.offsetY = 0;
                                        imageViewer.setBitmap(bmp);
                                        imageViewer.setListener(MyImageViewActivity.this);
                                        imageViewer.setVisibility( View.VISIBLE );
                                        previewImage.setVisibility( View.GONE );
                                        playButton.setVisibility( View.GONE );
                                    }
                                });
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                // Any failure while building the URL, connecting or reading closes
                                // the screen; the exception is only printed.
                                MyImageViewActivity.this.finish();
                            }
                        }
                    };

                    new Thread(runnableDownloadImage, "TextureView: Download User Avatar").start();
                }
                else {

                    if( imageFileUri!=null && imageFileUri.startsWith( "file://" ) ){
                        imageFileUri = imageFileUri.substring( "file://".length() );
                    }

                    if( this.mimeType.startsWith( "image" ) ) {
                        int orientation = 0;
                        try {
                            // The orientation stays 0 when the tag is absent or the file cannot be
                            // read, and 0 skips the rotation below.
                            ExifInterface exif = new ExifInterface(imageFileUri);
                            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The first decode reads only the dimensions (inJustDecodeBounds) so the
                        // sample size can be chosen before any pixels are allocated.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageFileUri, options);
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;
                        
                        int maxImageSize = 600;
                        int inSampleSize = 1;
                        
                        // Worked example: a 4000x3000 image gives halves of 2000 and 1500; the
                        // loop doubles the sample size to 2 (1000 and 750, both above 600), then
                        // to 4 (500 is not above 600), so it stops at 4 and decodes at 1000x750.
                        if (imageHeight > maxImageSize || imageWidth > maxImageSize) {
                            final int halfHeight = imageHeight / 2;
                            final int halfWidth = imageWidth / 2;
                        
                            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                            // height and width larger than the requested height and width.
                            while ((halfHeight / inSampleSize) > maxImageSize
                                && (halfWidth / inSampleSize) > maxImageSize) {
                                    inSampleSize *= 2;
                            }
                        }
                        
                        options.inSampleSize = inSampleSize;
                        options.inJustDecodeBounds = false;
                        
                        Bitmap chosenImageBitmap = BitmapFactory.decodeFile(imageFileUri, options);
                        
                        // The raw EXIF orientation value is passed as is to
                        // MessageActions.rotateBitmap.
                        if( orientation!=0 ) chosenImageBitmap = MessageActions.rotateBitmap(chosenImageBitmap, orientation);

                        imageViewer.offsetX = 0;
                        imageViewer.offsetY = 0;
                        imageViewer.setBitmap(chosenImageBitmap);
                        imageViewer.setListener(MyImageViewActivity.this);
                        imageViewer.setVisibility(View.VISIBLE);
                        previewImage.setVisibility( View.GONE );
                        playButton.setVisibility( View.GONE );

                    }
                    else if( this.mimeType.startsWith( "video" ) ) {
                        
                        imageViewer.setVisibility( View.GONE );
                        previewImage.setVisibility( View.VISIBLE );
                        playButton.setVisibility( View.VISIBLE );
                        
                        Uri videoUri = Uri.parse( "file://" + imageFileUri );
                        previewImage.setImageURI( videoUri );

                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openVideo(imageFileUri);
                            }
                        });

                        // In this mode a video also opens in an external player at once, without
                        // waiting for a tap on play.
                        openVideo( imageFileUri );

                        // Before the video plays, the shared controller is told to stop other
                        // playback, turn off auto-play and release audio.
                        AppController controller = this.controller;
                        controller.stopOtherPlayback();
                        controller.setAutoPlay( false );
                        controller.releaseAudio();

                    }

                }


            }

        }
        else finish();
    }

    @Override
    public void onBackPressed() {
        // In pick mode, back reopens the picker rather than leaving; the screen closes only
        // through the send button, a cancelled pick or a denied permission.
        if( requestPickImage )requestStoragePermission();
        else finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated displays an options menu that has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public boolean isToolbarVisible() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    public final void requestStoragePermission() {
        // Requests read and write storage access together through the base activity; the outcome
        // arrives in permissionListener.
        requestPermissions(permissionListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public final void openVideo(String imageFileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Uri videoURI = FileProvider.getUriForFile(this, "tv.ip.mano.fileprovider", new File(imageFileUri));
                intent.setDataAndType(videoURI, "video/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            catch (Exception e) {
                intent.setDataAndType(Uri.parse("file://" + imageFileUri), "video/*");
            }
        }
        else {
            intent.setDataAndType(Uri.parse("file://" + imageFileUri), "video/*");
        }

        // A missing player gives a long toast, and any other launch failure gives a short one;
        // neither closes the screen.
        try {
            startActivity(intent);
        }
        catch( ActivityNotFoundException ex ) {
            Toast.makeText( this, R.string.video_player_app_not_found, Toast.LENGTH_LONG).show();
        }
        catch( Exception ex ) {
            Toast.makeText( this, R.string.video_player_app_error, Toast.LENGTH_SHORT).show();
        }
    }

    
}
