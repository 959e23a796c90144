/*
 * Shows the user's cloud media library as a list and lets the user add a video to it. On resume
 * and on swipe, the list is reloaded from the cloud stream controller. A picked video is copied to
 * a local file, compressed by VideoCompressTask, recorded as a transcoding row in the chat
 * database, and uploaded once compression finishes. Each row shows either upload progress and
 * retry, or a playlist select toggle, and a context menu offers rename and delete dialogs.
 * libraryItems backs the adapter and is shared by every path. onActivityResult must set videoName
 * and selectedFile before the task starts, because onCompressionStart reads them.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.LibraryUploadCallback;
import app.call.audio.UploadProgressListener;
import app.cloud.command.CloudRequest;
import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandResponse;
import app.cloud.command.CommandType;
import app.cloud.command.FileListHandler;
import app.cloud.command.RemovingCallback;
import app.cloud.command.ResponseCallback;
import app.cloud.command.TargetType;
import app.model.RecordingItem;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.GroupNameSaveListener;
import app.ui.listeners.MediaItemDeleteListener;
import app.ui.listeners.MediaLibraryCancelListener;
import app.ui.listeners.MediaLibraryCloseListener;
import app.ui.listeners.MediaLibraryDismissListener;
import app.ui.listeners.MediaStopListener;
import app.ui.listeners.ScrollToLastRunnable;
import app.util.BaseMedia;
import app.util.ChatNotification;
import app.util.FileUtils;
import app.util.Logger2;
import app.util.VideoCompressTask;

import tv.ip.mano.R;
import tv.ip.myheart.videocompressor.MediaController;

/**
 * Registers itself as the compression listener, so the four onCompression callbacks below receive
 * every outcome of a task this activity starts.
 */
public class MyMediaLibraryListActivity extends BaseActivity implements VideoCompressTask.CompressionListener {

    public static final int DEFAULT_INDEX = 0;
    public Toolbar toolbar;
    /**
     * The adapter's only data source; it is replaced wholesale by a successful refresh and
     * appended to by uploadItem when no item with the same title (ignoring case) is present.
     */
    public ArrayList<RecordingItem> libraryItems = new ArrayList<>();
    public LibraryAdapter adapter;
    public ListView listView;
    public SwipeRefreshLayout swipeRefresh;
    public CloudStreamController cloudStreamController;
    /**
     * Set in onActivityResult before compression starts; onCompressionStart reads the source
     * file's duration from it.
     */
    public File selectedFile;
    /**
     * Display name of the picked file with ".mp4" removed; it becomes the new item's url, which
     * rows show as the title.
     */
    public String videoName;

    // TRANSCODING
    public String outputDir;
    /**
     * Only one transcoding item is tracked; a new onCompressionStart replaces it, and the finish,
     * fail and cancel callbacks ignore any id that does not match its title, ignoring case.
     */
    public RecordingItem transcodingItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // controller comes from BaseActivity and must be read before anything calls
        // refreshLibrary, because the refresh sends its request through this reference.
        cloudStreamController = controller.cloudStreamController;
        setContentView(R.layout.activity_media_library_list);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.library);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        swipeRefresh = findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshLibrary();
                    }
                });

        swipeRefresh.setColorSchemeResources(R.color.accentColor);

        listView = findViewById(R.id.listView);

        adapter = new LibraryAdapter();
        listView.setAdapter(adapter);
        // Transcript mode 1 (TRANSCRIPT_MODE_NORMAL) scrolls the list to the newest row when data
        // changes, but only if the list was already at the bottom.
        listView.setTranscriptMode(1);

        // Needed both for long-press and for the options button, whose showContextMenu call ends
        // in onCreateContextMenu below.
        registerForContextMenu(listView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the spinner on every resume; the callback in refreshLibrary turns it off on both
        // success and failure.
        swipeRefresh.setRefreshing(true);
        refreshLibrary();
    }

    /**
     * Builds a LIST command for FILES on the controller's channel with playlist_id "active" and
     * sends it; FileListHandler passes the resulting item list to the callback, which replaces
     * libraryItems and redraws.
     */
    public final void refreshLibrary() {

        cloudStreamController.syncMediaFromDatabase();
        CloudStreamController controller = cloudStreamController;
        ResponseCallback<List<RecordingItem>> callback = new ResponseCallback<List<RecordingItem>>() {
            @Override
            public void onSuccess(List<RecordingItem> response) {
                // Clear then addAll, so items added locally by uploadItem but absent from the
                // response disappear after the refresh.
                libraryItems.clear();
                libraryItems.addAll(response);
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(CommandResponse response) {
                swipeRefresh.setRefreshing(false);
            }
        };
        Logger2.log("CloudStreamController", "requestLibraryFiles");
        CloudRequest request = new CloudRequest();
        request.timestamp = System.currentTimeMillis();
        ChatNotification.NotificationType notificationType = ChatNotification.NotificationType.NOTIFICATION_PLAYLIST_COMMAND;
        request.id = controller.getClientId();
        request.target = TargetType.FILES;
        request.command = CommandType.LIST;
        request.argument = controller.channel;
        request.putParam("playlist_id", "active");
        request.handler = new FileListHandler(controller, callback);
        controller.send(request);
    }

    /**
     * Treats item.title as the local file path. The item is marked UPLOADING and shown before any
     * network work. It is then stored through the controller and, unless chat attachments are
     * disabled, uploaded; a successful add result triggers a full refresh.
     */
    public void uploadItem(final RecordingItem item) {
        final File file = new File(item.title);
        item.uploadState = RecordingItem.UploadState.UPLOADING;
        // Prevents a duplicate row when the item is already listed, e.g. a retry from the
        // failed-upload button passes the same item back in.
        boolean found = false;
        for (BaseMedia base : libraryItems) {
            if (item.title.equalsIgnoreCase(base.title)) {
                found = true;
                break;
            }
        }

        if (!found) {
            libraryItems.add(item);
        }

        adapter.notifyDataSetChanged();
        // Posted so the scroll runs after the list has laid out the newly added row.
        listView.post(new ScrollToLastRunnable(this));

        ResponseCallback<String> addCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String path) {
                // Reloads from the server so the row picks up its stored state instead of the
                // local UPLOADING marker.
                refreshLibrary();
            }

            @Override
            public void onFailure(CommandResponse response) {

            }
        };

        CloudStreamController controller = cloudStreamController;
        controller.storeMedia(item);
        AppController appController = controller.appController;
        // addCallback reaches the server result only through this wrapper, so refreshLibrary runs
        // only if RemovingCallback forwards success.
        RemovingCallback removingCallback = new RemovingCallback(controller, item, addCallback);
        // With attachments disabled no upload starts, yet the item stays listed and marked
        // UPLOADING.
        if (!appController.settings.disableSendChatAttachments) {
            // Keep the CPU awake while the first of the pending uploads runs
            if (appController.pendingUploads <= 0) {
                PowerManager powerManager = (PowerManager) appController.context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    appController.uploadWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            appController.getClass().getName());
                    // The timed acquire releases itself after 600000 ms (10 minutes) even if no
                    // code releases it.
                    appController.uploadWakeLock.acquire(600000L);
                }
            }
            UploadProgressListener progressListener = new UploadProgressListener(appController, item);
            LibraryUploadCallback uploadCallback = new LibraryUploadCallback(appController, removingCallback, item);
            // Incremented after the wake-lock check, so only the upload that finds the count at
            // zero or below creates a new lock.
            appController.pendingUploads++;
            // Ordinals 1 and 3 are the kinds getView labels as audio and get "audio/mp3"; every
            // other ordinal, e.g. 0, 2 or 4, is sent as "video/mp4".
            int ordinal = item.mediaKind.ordinal();
            appController.notificationController.uploadFile(file, ordinal != 1 && ordinal != 3 ? "video/mp4" : "audio/mp3",
                    item.durationSeconds, false, true, false, uploadCallback, progressListener);
        }
    }

    // region COMPRESSOR

    @Override
    public void onCompressionStart(String title) {
        // The id the task reports becomes the title; uploadItem later opens new File(title), so
        // that id must work as the compressed file's path.
        transcodingItem = new RecordingItem();
        transcodingItem.title = title;
        transcodingItem.url = videoName;
        transcodingItem.durationSeconds = FileUtils.getMediaDuration(selectedFile);
        transcodingItem.mediaKind = RecordingItem.MediaKind.UPLOADED_VIDEO;
        transcodingItem.createdAt = System.currentTimeMillis();
        transcodingItem.uploadState = RecordingItem.UploadState.TRANSCODING;
        transcodingItem.channel = AppController.instance.channelName;

        ChatDatabase database = ChatDatabase.instance;
        // The lookup and the write run under the database instance's lock, so code locking the
        // same instance cannot add the same id between the check and the insert.
        synchronized (database) {
            BaseMedia existing = database.getMedia(transcodingItem.title);
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("awsid", transcodingItem.fileName);
            values.put("name", transcodingItem.url);
            values.put("channel", transcodingItem.channel);
            values.put("duration", transcodingItem.durationSeconds);
            // Type and status are stored as enum ordinals, so reordering either enum changes the
            // meaning of rows already saved.
            values.put("type", transcodingItem.mediaKind.ordinal());
            values.put("status", transcodingItem.uploadState.ordinal());
            values.put("timestamp", transcodingItem.createdAt);
            // Acts as an upsert keyed on id: an existing row with this title is overwritten;
            // otherwise a new row is inserted with the title as id.
            if (existing != null) {
                writableDatabase.update("my_cls_media", values, "id=?", new String[]{existing.title});
            } else {
                values.put("id", transcodingItem.title);
                writableDatabase.insert("my_cls_media", null, values);
            }
        }
    }

    @Override
    public void onCompressionFinished(String id, MediaController.Status info) {
        // Persists TRANSCODE_COMPLETE first, so the row reflects the finished compression even
        // before the upload's own state changes.
        if (transcodingItem != null && transcodingItem.title.equalsIgnoreCase(id)) {
            transcodingItem.uploadState = RecordingItem.UploadState.TRANSCODE_COMPLETE;
            ChatDatabase.instance.setMediaStatus(id, RecordingItem.UploadState.TRANSCODE_COMPLETE);
            uploadItem(transcodingItem);
        }
    }

    @Override
    public void onCompressionFailed(String id) {
        if (transcodingItem != null && transcodingItem.title.equalsIgnoreCase(id)) {
            // The item was never added to libraryItems before uploading, so only its database row
            // needs removing.
            ChatDatabase.instance.deleteMedia(id);
            // Skips the dialog while the activity is finishing, because showing a window then
            // would fail.
            if (!this.isFinishing()) {
                deprecatedDialog = new AlertDialog.Builder(MyMediaLibraryListActivity.this)
                        .setTitle(R.string.transcode_error_title)
                        .setMessage(R.string.transcode_error_msg)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onCompressionCancelled(String id) {

        if (transcodingItem != null && transcodingItem.title.equalsIgnoreCase(id)) {
            ChatDatabase.instance.deleteMedia(id);
        }
    }
    // endregion

    @Override
    public EmptyCallbackListener createCallbackListener() {
        // Supplies BaseActivity's callback listener: settings changes open the player fragment,
        // and upload progress is written into the matching row.
        return new EmptyCallbackListener(MyMediaLibraryListActivity.this) {

            @Override
            public void onSettingsChanged(boolean addToList, boolean fullscreen, String url) {
                showPlayerFragment(addToList, fullscreen, url, true);
            }

            @Override
            public void onUploadProgress(RecordingItem item, int percentDone) {
                // Updates only the first item whose title matches, ignoring case; e.g. percentDone
                // 42 shows "42%". statusView is bound only while a row displays progress, so a
                // missing view throws, and the exception is caught and printed.
                for (RecordingItem recordingItem : libraryItems) {
                    try {
                        if (!recordingItem.title.equalsIgnoreCase(item.title)) {
                            continue;
                        }
                        recordingItem.statusView.setText(String.format("%d%%", percentDone));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if the request code is same as what is passed  here it is 2
        final boolean b = requestCode == 2 && resultCode == RESULT_OK;
        // Request code 2 is the one onOptionsItemSelected passes when it starts the picker.
        if (b) {
            if (data == null) return;

            Uri uri = data.getData();
            if (uri == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ContentResolver contentResolver = getContentResolver();
                // Queries the picked content for its OpenableColumns metadata; only the first row
                // is read.
                Cursor cursor = contentResolver.query(uri, null, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        // Falls back to a fixed name when the provider gives none, so later steps
                        // always have a non-empty name.
                        displayName = displayName == null || displayName.isEmpty() ? "arquivo selecionado" : displayName;

                        if (AppController.DEBUG)
                            Log.i("MyMediaLibraryActivity", "Display Name: " + displayName);

                        // Size is only logged; a null column gives "Unknown".
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        String size = null;
                        if (!cursor.isNull(sizeIndex)) {
                            size = cursor.getString(sizeIndex);
                        } else {
                            size = "Unknown";
                        }

                        Log.i("MyMediaLibraryActivity", "Size: " + size);

                        // Removes every case-sensitive ".mp4", e.g. "clip.mp4" gives "clip", while
                        // "clip.MP4" is left unchanged.
                        videoName = displayName.replace(".mp4", "");

                        outputDir = FileUtils.getVideoDir(this);
                        // Copies the content into a local file first, because the compressor works
                        // on a File rather than a URI.
                        selectedFile = FileUtils.copyUriToFile(this, uri, displayName);
                        new VideoCompressTask(this, this, selectedFile, outputDir, videoName, 450_000, 640).execute();
                    }
                } finally {
                    // The cursor is closed even if copying or starting the task throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (!this.isFinishing()) {
                deprecatedDialog = new AlertDialog.Builder(MyMediaLibraryListActivity.this)
                        .setTitle(R.string.unsuported_api_version_title)
                        .setMessage(R.string.unsuported_api_version_msg)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only listView is registered. acmi.position indexes libraryItems directly, which matches
        // the adapter using position as item id.
        switch (v.getId()) {
            case R.id.listView:
                ListView lv = (ListView) v;
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                final RecordingItem item = libraryItems.get(acmi.position);

                MenuItem playItem = menu.add(R.string.rename);
                playItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item1) {
                        showRenameDialog(MyMediaLibraryListActivity.this, item);
                        // Returning false leaves the click unconsumed, so normal menu dispatch
                        // still runs after the dialog is shown.
                        return false;
                    }
                });

                MenuItem deleteMenuItem = menu.add(R.string.delete_library_item);
                deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item1) {
                        showDeleteDialog(MyMediaLibraryListActivity.this, item);
                        return false;
                    }
                });
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.media_library_list_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Home closes the activity. Upload opens MyImageViewActivity in video/mp4 pick mode on
     * Lollipop and later, and explains the version limit on older releases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.btn_menu_upload:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (!this.isFinishing()) {
                        // Appends the device's Android release to the standard message so the user
                        // sees which version is too old.
                        String message = getString(R.string.unsuported_api_version_msg).concat("\n")
                                .concat(getString(R.string.your_version_is))
                                .concat(" " + Build.VERSION.RELEASE);

                        deprecatedDialog = new AlertDialog.Builder(MyMediaLibraryListActivity.this)
                                .setTitle(R.string.unsuported_api_version_title)
                                .setMessage(message)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else {
                    Intent intent = new Intent(this, MyImageViewActivity.class);
                    intent.putExtra("REQUEST_PICK_IMAGE", true);
                    intent.putExtra("mime", "video/mp4");
                    // Request code 2 routes the picked file to onActivityResult.
                    startActivityForResult(intent, 2);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return false;
    }

    /**
     * Row view for libraryItems: each row shows the url as title, a kind label and the duration,
     * plus controls that depend on media kind and upload state.
     */
    public class LibraryAdapter extends BaseAdapter {
        public final MyMediaLibraryListActivity activity = MyMediaLibraryListActivity.this;
        @Override
        public int getCount() {
            return libraryItems.size();
        }

        @Override
        public RecordingItem getItem(int position) {
            // For an empty list this returns null, and getView then returns the recycled view
            // unchanged.
            if (position > libraryItems.size() || libraryItems.size() == 0)
                return null;

            return libraryItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"DefaultLocale"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final RecordingItem item = getItem(position);
            if (item == null) return convertView;
            RowHolder holder;

            // Rows are recycled: the holder is created once per inflated view, stored as its tag,
            // and reused when the view comes back as convertView.
            if (rowView == null) {
                // Get a new instance of the row layout view
                LayoutInflater inflater = LayoutInflater.from(MyMediaLibraryListActivity.this);
                rowView = inflater.inflate(R.layout.media_library_list_row, parent, false);

                // Hold the view objects in an object, that way the don't need to be "re opened"
                holder = new RowHolder();
                holder.titleText = (TextView) rowView.findViewById(R.id.listText);
                holder.subtitleText = (TextView) rowView.findViewById(R.id.listSubText);
                holder.infoText = (TextView) rowView.findViewById(R.id.txt_info);
                holder.selectedButton = (ImageButton) rowView.findViewById(R.id.btn_selected);
                holder.unselectedButton = (ImageButton) rowView.findViewById(R.id.btn_unselected);
                holder.optionsButton = (ImageButton) rowView.findViewById(R.id.btn_options);
                holder.uploadFailedButton = (ImageButton) rowView.findViewById(R.id.btn_uploadfailed);
                holder.progressRoot = (FrameLayout) rowView.findViewById(R.id.progress_root);
                holder.progressText = (TextView) rowView.findViewById(R.id.progress_txt);

                rowView.setTag(holder);
            } else {
                holder = (RowHolder) rowView.getTag();
            }

            // Set the data to be displayed
            holder.titleText.setText(item.url);
            String mediaKindText = "";

            // Ordinals 1 and 3 are labelled audio, 2 and 4 video; any other kind gets no label and
            // its subtitle is hidden below.
            switch (item.mediaKind.ordinal()) {
                case 1:
                case 3:
                    mediaKindText = "Áudio";
                    break;
                case 2:
                case 4:
                    mediaKindText = "Vídeo";
                    break;
            }

            // Reset to VISIBLE first, because a recycled row may still be GONE from an item
            // without a label.
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(mediaKindText);

            if (mediaKindText.isEmpty()) {
                holder.subtitleText.setVisibility(View.GONE);
            }

            // Under an hour this shows m:ss, e.g. 125 s gives "2:05"; from an hour up it shows
            // h:mm:ss, e.g. 3725 s gives 1 h, 62-60 = 2 min and 3725-3720 = 5 s, so "1:02:05".
            if (item.durationSeconds < 3600) {
                holder.infoText.setText(String.format("%d:%02d",
                        TimeUnit.SECONDS.toMinutes(item.durationSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(item.durationSeconds)),
                        TimeUnit.SECONDS.toSeconds(item.durationSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(item.durationSeconds))
                ));
            } else {
                holder.infoText.setText(String.format("%d:%02d:%02d",
                        TimeUnit.SECONDS.toHours(item.durationSeconds),
                        TimeUnit.SECONDS.toMinutes(item.durationSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(item.durationSeconds)),
                        TimeUnit.SECONDS.toSeconds(item.durationSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(item.durationSeconds))
                ));
            }

            // Buttons inside a list row must not take focus, or the row stops receiving clicks and
            // long-presses for the context menu.
            holder.selectedButton.setFocusable(false);
            holder.unselectedButton.setFocusable(false);
            holder.uploadFailedButton.setFocusable(false);

            // Every state control is hidden first because recycled rows keep the previous item's
            // visibility; each branch below shows only what its state needs.
            holder.selectedButton.setVisibility(View.GONE);
            holder.unselectedButton.setVisibility(View.GONE);
            holder.uploadFailedButton.setVisibility(View.GONE);
            holder.progressRoot.setVisibility(View.GONE);

            holder.optionsButton.setVisibility(View.INVISIBLE);

            // Uploaded media not yet CLS_SAVED shows its upload state instead of playlist toggles;
            // states not handled below leave the options button invisible.
            if ((item.mediaKind == RecordingItem.MediaKind.UPLOADED_VIDEO ||
                    item.mediaKind == RecordingItem.MediaKind.UPLOADED_AUDIO) &&
                    item.uploadState != RecordingItem.UploadState.CLS_SAVED) {
                if (item.uploadState.ordinal() <= 5) {
                    holder.progressRoot.setVisibility(View.VISIBLE);
                    // Binds the row's progress text to the item, which is how onUploadProgress
                    // finds the view to update; rebinding on each draw keeps it pointing at the
                    // current recycled row.
                    item.statusView = holder.progressText;
                } else if (item.uploadState == RecordingItem.UploadState.UPLOAD_FAILED) {
                    holder.optionsButton.setVisibility(View.VISIBLE);
                    holder.uploadFailedButton.setVisibility(View.VISIBLE);

                    holder.uploadFailedButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Retries with the same item; uploadItem's title check keeps it from
                            // being listed twice.
                            uploadItem(item);
                        }
                    });
                } else if (item.uploadState == RecordingItem.UploadState.UPLOAD_COMPLETED) {
                    holder.optionsButton.setVisibility(View.VISIBLE);
                    holder.progressRoot.setVisibility(View.GONE);
                }
            } else {
                // All other items, and uploaded items once saved, get the playlist toggle and the
                // options button.
                holder.optionsButton.setVisibility(View.VISIBLE);

                holder.selectedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is flipped and the row redrawn before the request is sent;
                        // neither callback changes the flag afterwards.
                        item.selected = !item.selected;
                        adapter.notifyDataSetChanged();

                        cloudStreamController.removeFileFromPlaylist(item.title, new ResponseCallback<Void>() {
                            @Override
                            public void onSuccess(Void response) {

                            }

                            @Override
                            public void onFailure(CommandResponse response) {

                            }
                        });
                    }
                });

                holder.unselectedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.selected = !item.selected;
                        adapter.notifyDataSetChanged();

                        cloudStreamController.addFileToPlaylist(item.title, new ResponseCallback<RecordingItem>() {
                            @Override
                            public void onSuccess(RecordingItem response) {

                            }

                            @Override
                            public void onFailure(CommandResponse commandResponse) {

                            }
                        });
                    }
                });

                // Exactly one of the two toggle buttons is visible, chosen by the item's current
                // selected flag.
                if (item.selected) {
                    holder.selectedButton.setVisibility(View.VISIBLE);
                    holder.unselectedButton.setVisibility(View.GONE);
                } else {
                    holder.selectedButton.setVisibility(View.GONE);
                    holder.unselectedButton.setVisibility(View.VISIBLE);
                }
            }

            holder.optionsButton.setFocusable(false);
            // A new listener is attached on every draw so a recycled button is tied to the current
            // item.
            holder.optionsButton.setOnClickListener(new MediaItemMenuClickListener(item));
            return rowView;
        }

        /**
         * Holds the row's item, yet opens the menu through the view hierarchy, so the ListView
         * supplies the row position that onCreateContextMenu reads.
         */
        class MediaItemMenuClickListener implements View.OnClickListener {
            private final RecordingItem recordingItem;

            public MediaItemMenuClickListener(RecordingItem recordingItem) {
                this.recordingItem = recordingItem;
            }

            @Override
            public void onClick(View view) {
                // Opens the list's context menu for the row holding this button
                view.showContextMenu();
            }
        }
    }

    /**
     * Cached child views of one row, stored as the row view's tag so getView skips repeated
     * findViewById calls.
     */
    public static class RowHolder {
        public TextView titleText;
        public TextView subtitleText;
        public TextView infoText;

        public ImageButton selectedButton;
        public ImageButton unselectedButton;
        public ImageButton optionsButton;
        public ImageButton uploadFailedButton;
        public FrameLayout progressRoot;
        public TextView progressText;
    }

    /**
     * Prefills an input with the item's url and puts it in a vertical container; Apply passes the
     * activity, item and input to GroupNameSaveListener, and Cancel goes to
     * MediaLibraryCancelListener.
     */
    public static void showRenameDialog(MyMediaLibraryListActivity activity, RecordingItem item) {
        // custom dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle(R.string.rename_file);

        final EditText input = new EditText(activity);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Margins are given in dp and converted with the display density, e.g. at density 2.0 the
        // 24 dp sides become 48 px and the 6 dp top and bottom become 12 px.
        final float scale = activity.getResources().getDisplayMetrics().density;
        int margin = (int) (24 * scale);
        int margin2 = (int) (6 * scale);

        lp.setMargins(margin, margin2, margin, margin2);
        input.setLayoutParams(lp);
        input.setText(item.url);

        LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        margin2 = (int) (16 * scale);
        margin = (int) (6 * scale * -1);

        nameLayoutParams.setMargins((int) (24 * scale), margin2, (int) (24 * scale), margin);
        container.addView(input, lp);
        dialog.setView(container);

        dialog.setPositiveButton(activity.getString(R.string.apply),
                new GroupNameSaveListener(activity, item, input));
        dialog.setNegativeButton(activity.getString(R.string.cancel),
                new MediaLibraryCancelListener(activity));
        dialog.show();
    }

    /**
     * Calls dismissAuthDialog, then replaces deprecatedDialog with a delete confirmation;
     * confirming hands the item to MediaItemDeleteListener.
     */
    public static void showDeleteDialog(MyMediaLibraryListActivity activity, RecordingItem item) {
        activity.dismissAuthDialog();

        activity.deprecatedDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_delete_library_item_title)
                .setMessage(R.string.dialog_delete_library_item_msg)
                .setPositiveButton(R.string.dialog_delete_library_item_confirm_btn, new MediaItemDeleteListener(activity, item))
                .setNegativeButton(R.string.cancel, new MediaLibraryDismissListener(activity))
                .create();

        activity.deprecatedDialog.show();
    }

    /**
     * Same pattern as the delete dialog, but confirming hands the item to MediaStopListener and
     * cancel goes to MediaLibraryCloseListener.
     */
    public static void showDeleteErrorDialog(MyMediaLibraryListActivity activity, RecordingItem item) {
        activity.dismissAuthDialog();

        activity.deprecatedDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_delete_library_item_error_title)
                .setMessage(R.string.dialog_delete_library_item_error_msg)
                .setPositiveButton(R.string.dialog_delete_library_item_error_confirm_btn, new MediaStopListener(activity, item))
                .setNegativeButton(R.string.cancel, new MediaLibraryCloseListener(activity))
                .create();

        activity.deprecatedDialog.show();
    }
}
