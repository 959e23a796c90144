/*
 * Shows a channel's cloud playlist and controls its remote playback through the shared
 * CloudStreamController. The toolbar buttons send STOP, NEXT, PREV, RESUME or play commands, and
 * each one first disables the controls. onResume registers the screen as a state listener,
 * requests the current state and reloads the list with a LISTFILES request; onPause unregisters
 * it. Drag-reordering works in two steps: onDragStarted records where the drag began, then
 * onItemReordered sends a SETFILE with a neighbour's order and renumbers the moved range locally
 * once the server confirms. A long-press menu renames an item or removes it from the playlist.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.PlaylistCallback;
import app.ui.listeners.PlaylistRefreshCallback;
import app.ui.listeners.PlaylistReloadCallback;
import app.ui.listeners.PlaylistSyncCallback;
import app.ui.listeners.PlaylistItemRemoveCallback;
import app.ui.listeners.NoOpCallback;
import app.ui.listeners.PlaylistRefreshCallbackB;
import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandResponse;
import app.cloud.command.CloudRequest;
import app.cloud.command.CommandType;
import app.cloud.command.TargetType;
import app.cloud.command.ResponseCallback;
import app.cloud.command.FileSetCallback;
import app.cloud.command.PlaylistFilesCallback;
import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.model.RecordingItem;
import app.util.BaseMedia;
import app.util.ChatNotification;
import app.util.Logger2;
import app.util.MediaListAdapter;

import tv.ip.my.util.DynamicListView;

public class MyPlaylistActivity extends BaseActivity implements DynamicListView.ReorderListener,
        CloudStreamController.StateListener {

    public static final int INITIAL_INDEX = 0;

    public DynamicListView listView;
    public ArrayList<BaseMedia> playlist;
    public MediaListAdapter adapter;
    public Toolbar toolbar;
    public ImageButton playButton;
    public ImageButton playShuffleButton;
    public ImageButton nextButton;
    public ImageButton prevButton;
    public ImageButton stopButton;
    /**
     * Index where the current drag began, or -1 when no drag is in progress. onItemReordered reads
     * it to tell the direction of the move, and every path through that method resets it to -1.
     */
    public int selectedPosition = -1;
    public CloudStreamController cloudStreamController;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, so the flag already holds when BaseActivity's own onCreate
        // runs.
        keepAliveOnDestroy = true;
        super.onCreate(savedInstanceState);
        // Caches the controller held by the inherited controller field; every button handler and
        // request below goes through this reference.
        cloudStreamController = controller.cloudStreamController;
        setContentView(tv.ip.mano.R.layout.activity_playlist);

        toolbar = (Toolbar) findViewById(tv.ip.mano.R.id.app_bar);

        if (toolbar != null) {
            toolbar.setTitle("Playlist");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        listView = (DynamicListView) findViewById(tv.ip.mano.R.id.listView);
        registerForContextMenu(listView);

        playButton = (ImageButton) findViewById(tv.ip.mano.R.id.btn_cls_playlist_play);
        playShuffleButton = (ImageButton) findViewById(tv.ip.mano.R.id.btn_cls_playlist_play_shuffle);
        ImageButton pauseButton = (ImageButton) findViewById(tv.ip.mano.R.id.btn_cls_playlist_pause);
        stopButton = (ImageButton) findViewById(tv.ip.mano.R.id.btn_cls_playlist_stop);
        prevButton = (ImageButton) findViewById(tv.ip.mano.R.id.btn_cls_playlist_prev);
        nextButton = (ImageButton) findViewById(tv.ip.mano.R.id.btn_cls_playlist_next);
        ImageButton shuffleButton = (ImageButton) findViewById(tv.ip.mano.R.id.btn_cls_playlist_shuffle);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrResume(MyPlaylistActivity.this, false);
            }
        });

        playShuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrResume(MyPlaylistActivity.this, true);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons stay dimmed and disabled until enableClsControls runs again, for
                // example after a reload returns a non-empty list. This keeps repeated taps from
                // stacking commands.
                disableClsControls();

                CloudStreamController controller = cloudStreamController;
                CommandType commandType = CommandType.STOP;
                NoOpCallback noOpCallback = new NoOpCallback(MyPlaylistActivity.this);

                controller.sendCommand(commandType, noOpCallback);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableClsControls();

                CloudStreamController controller = cloudStreamController;
                CommandType commandType = CommandType.NEXT;
                PlaylistReloadCallback playlistReloadCallback = new PlaylistReloadCallback(MyPlaylistActivity.this);

                controller.sendCommand(commandType, playlistReloadCallback);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableClsControls();

                CloudStreamController controller = cloudStreamController;
                CommandType commandType = CommandType.PREV;
                PlaylistSyncCallback playlistSyncCallback = new PlaylistSyncCallback(MyPlaylistActivity.this);

                controller.sendCommand(commandType, playlistSyncCallback);
            }
        });

        // Sets the starting button layout from the current state, and any other state keeps the
        // layout defaults. onResume runs updateClsControls afterwards, which recomputes these
        // visibilities.
        if (cloudStreamController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING)) {
            playButton.setVisibility(View.GONE);
            playShuffleButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else if (cloudStreamController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
            stopButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            playShuffleButton.setVisibility(View.GONE);
        } else if (cloudStreamController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED)) {
            playButton.setVisibility(View.VISIBLE);
            playShuffleButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }

        // The adapter holds this same list instance. reloadPlaylist changes it in place with clear
        // and addAll rather than replacing it, so the adapter keeps seeing the current contents.
        playlist = new ArrayList<BaseMedia>();
        adapter = new MediaListAdapter(this, tv.ip.mano.R.layout.playlist_list_row, playlist, listView);

        listView.setListener(this);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * When the bot is paused, this sends RESUME and ignores the shuffle flag. A shuffle tap while
     * paused therefore resumes in the current order. Every other state starts a fresh play with
     * the requested shuffle mode.
     */
    public static void playOrResume(MyPlaylistActivity activity, boolean shuffle) {
        activity.disableClsControls();
        if (activity.cloudStreamController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
            CloudStreamController controller = activity.cloudStreamController;
            PlaylistRefreshCallbackB playlistRefreshCallback = new PlaylistRefreshCallbackB(activity);

            controller.sendCommand(CommandType.RESUME, playlistRefreshCallback);
        } else {
            CloudStreamController controller = activity.cloudStreamController;
            PlaylistCallback playlistCallback = new PlaylistCallback(activity);
            controller.play(shuffle, playlistCallback);
        }
    }

    @Override
    public void onDragStarted(int itemIndex) {
        // Must run before onItemReordered, whose renumbering loops walk from the drop index back
        // to this index.
        selectedPosition = itemIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        CloudStreamController controller = cloudStreamController;
        // The add is done while locking the listener list itself, so it cannot interleave with
        // other code that holds the same lock. onPause removes the listener through
        // removeStateListener.
        synchronized (controller.stateListeners) {
            controller.stateListeners.add(this);
        }
        cloudStreamController.requestState(new PlaylistRefreshCallback(this));

        // The list is reloaded on every resume. Changes made on the library screen or by other
        // users therefore show up when the user returns.
        reloadPlaylist();
        updateClsControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        cloudStreamController.removeStateListener(this);
    }

    @Override
    public void onItemReordered(final int position) {

        // Dropping the item where it started means nothing moved, so no request is sent.
        if (position == selectedPosition) {
            selectedPosition = -1;
            return;
        }

        long orderValue;

        // By this point the moved item already sits at position in playlist, and it takes the
        // order of the neighbour it displaced. Example with A1 B2 C3 D4: drag A from 0 to 2, the
        // list becomes B C A D, and A asks for C's order, 3. Drag D from 3 to 1, the list becomes
        // A D B C, and D asks for B's order, 2.
        if (position > selectedPosition) {
            orderValue = playlist.get(position - 1).order;
        } else {
            orderValue = playlist.get(position + 1).order;
        }

        final BaseMedia media = playlist.get(position);

        CloudStreamController controller = cloudStreamController;
        // The title field serves as the file id on the server, as it also does for rename and
        // remove.
        String id = media.title;
        final long order = orderValue;

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {

                BaseMedia resp = (RecordingItem) data;

                // The local renumbering is applied only when the response names the same file,
                // compared case-insensitively.
                if (media.title.equalsIgnoreCase(resp.title)) {

                    long newOrder = resp.order;

                    // Moving down, the items are renumbered from the drop index back to the start
                    // index with descending orders. In the A-to-2 example the response order is 3,
                    // so A=3, C=2 and B=1, and the list reads B1 C2 A3 D4.
                    if (position > selectedPosition) {
                        int i = position;
                        do {
                            playlist.get(i).order = newOrder;
                            newOrder--;
                            i--;
                        } while (i >= selectedPosition);

                        // selected position e média que está sendo movida entre outras
                    } else {
                        // Moving up, the items are renumbered from the drop index forward to the
                        // start index with ascending orders. In the D-to-1 example the response
                        // order is 2, so D=2, B=3 and C=4, and the list reads A1 D2 B3 C4.
                        int i = position;

                        do {
                            playlist.get(i).order = newOrder;
                            newOrder++;
                            i++;
                        } while (i <= selectedPosition);
                    }

                    // Passes the updated list to the list view, then redraws the rows.
                    listView.setMediaList(playlist);
                    adapter.notifyDataSetChanged();

                    if (AppController.DEBUG) {
                        for (BaseMedia s : playlist) {
                        }
                    }
                }

                // Cleared even when the response names another file, so the next drag starts
                // fresh.
                selectedPosition = -1;
            }

            @Override
            public void onFailure(CommandResponse response) {
                // A dialog is shown only for a timed-out response whose reason is "version
                // conflict". Any other failure just clears the selection and leaves the rows in
                // their dragged order.
                if (response.timedOut) {
                    if (response.reason.equalsIgnoreCase("version conflict")) {
                        dismissAuthDialog();
                        deprecatedDialog = new AlertDialog.Builder(MyPlaylistActivity.this)
                                .setTitle("Playlist desatualizada")
                                .setMessage("A ação não foi completada porque a playlist foi modificada por outro usuário.")
                                .setPositiveButton(tv.ip.mano.R.string.refresh, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Fetches the server state and a fresh list to replace the
                                        // order the user was looking at.
                                        cloudStreamController.requestState(new PlaylistRefreshCallback(MyPlaylistActivity.this));
                                        reloadPlaylist();

                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        deprecatedDialog.show();
                    }
                }

                selectedPosition = -1;
            }
        };

        Logger2.log("CloudStreamController", "requestPlaylistFiles: ");
        CloudRequest request = new CloudRequest();
        request.timestamp = System.currentTimeMillis();
        ChatNotification.NotificationType notificationType = ChatNotification.NotificationType.NOTIFICATION_PLAYLIST_COMMAND;
        request.id = controller.getClientId();
        request.target = TargetType.PLAYLISTS;
        request.command = CommandType.SETFILE;
        request.argument = controller.channel;
        request.handler = new FileSetCallback(controller, callback);
        request.putParam("id", id);
        // Sends the controller's playlist version with the move. The version-conflict failure
        // above is what comes back when that version no longer matches.
        request.putParam("version", controller.version);
        request.putParam("order", order);
        controller.send(request);
    }

    /**
     * Fetches all of the channel's playlist files with a LISTFILES request and replaces the local
     * list with them. A failure is ignored, so the list shown before the request stays on screen.
     */
    public final void reloadPlaylist() {

        CloudStreamController controller = cloudStreamController;
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {

                // Unchecked cast; the response data must be a List of BaseMedia.
                List<BaseMedia> response = (List<BaseMedia>) data;

                playlist.clear();
                playlist.addAll(response);
                listView.setMediaList(playlist);
                adapter.notifyDataSetChanged();

                // An empty playlist leaves nothing to play, so the controls stay disabled.
                if (playlist.size() > 0) {
                    enableClsControls();
                } else {
                    disableClsControls();
                }
            }

            @Override
            public void onFailure(CommandResponse response) {

            }
        };

        Logger2.log("CloudStreamController", "requestPlaylistFiles: ");
        CloudRequest request = new CloudRequest();
        request.timestamp = System.currentTimeMillis();
        ChatNotification.NotificationType notificationType = ChatNotification.NotificationType.NOTIFICATION_PLAYLIST_COMMAND;
        request.id = controller.getClientId();
        request.target = TargetType.PLAYLISTS;
        request.command = CommandType.LISTFILES;
        request.argument = controller.channel;
        request.handler = new PlaylistFilesCallback(controller, callback);
        controller.send(request);
    }

    /**
     * Shows a text dialog prefilled with the item's url field, which is used here as its display
     * name. Apply writes the new text into the item object before the server call, so a failed
     * rename still leaves the local name changed.
     */
    public void renameItem(BaseMedia b) {
        final BaseMedia m = b;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Renomear arquivo");
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText editText = new EditText(MyPlaylistActivity.this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts dp to pixels. At density 2.0, 24dp becomes 48px and 6dp becomes 12px.
        float density = getResources().getDisplayMetrics().density;
        int margin24 = (int) (24 * density);
        int margin6 = (int) (6 * density);

        layoutParams.setMargins(margin24, margin6, margin24, margin6);
        editText.setLayoutParams(layoutParams);

        editText.setText(m.url);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int dp24 = (int) (24 * density);
        int dp16 = (int) (16 * density);
        int dpN6 = (int) (-6 * density);
        params.setMargins(dp24, dp16, dp24, dpN6);
        mainLayout.addView(editText, layoutParams);

        alert.setView(mainLayout);

        alert.setPositiveButton(getString(tv.ip.mano.R.string.apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                m.url = editText.getText().toString();

                // Sends the title as the file id and the edited url as the new name.
                cloudStreamController.renameLibraryFile(m.title, m.url, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Void success = (Void) data;

                        // The renamed object is an element of the displayed list, so refreshing
                        // the views is enough to show the new name.
                        listView.setMediaList(playlist);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(CommandResponse error) {

                    }
                });
            }
        });

        alert.setNegativeButton(getString(tv.ip.mano.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu only for the playlist view. The clicked row's position indexes the list
        // view's own media list.
        if (v.getId() == tv.ip.mano.R.id.listView) {

            ListView lv = (ListView) v;
            final BaseMedia b = listView.getMediaList().get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

            MenuItem renameItem = menu.add("Renomear");
            renameItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    renameItem(b);
                    // Returning false does not consume the click, so the menu's normal item
                    // handling still runs.
                    return false;
                }
            });

            MenuItem deleteItem = menu.add("Remover da playlist");
            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Removes the file by its title; the callback receives the item itself.
                    cloudStreamController.removeFile(b.title
                            , new PlaylistItemRemoveCallback(MyPlaylistActivity.this, b));
                    return false;
                }
            });
        }
    }

    /**
     * Resets every control to hidden or dimmed, then re-enables by state. PLAYING shows stop and
     * enables prev and next. PAUSED and STOPPED show both play buttons. Any other state leaves all
     * three hidden. The enabled flags of the play and stop buttons are left untouched here.
     */
    public void updateClsControls() {
        Log.d("CLSLOG", "setupClsControls: state: " + cloudStreamController.getState());

        playButton.setVisibility(View.GONE);
        playShuffleButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        prevButton.setAlpha(0.5f);
        nextButton.setAlpha(0.5f);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);

        switch (cloudStreamController.getState()) {

            case CLS_STATE_BOT_PLAYING:
                stopButton.setVisibility(View.VISIBLE);
                prevButton.setAlpha(1f);
                nextButton.setAlpha(1f);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                break;

            case CLS_STATE_BOT_PLAYING_PAUSED:
            case CLS_STATE_BOT_STOPPED:
                playButton.setVisibility(View.VISIBLE);
                playShuffleButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(tv.ip.mano.R.menu.playlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The add button opens the media library and falls through to return false. Home closes
        // this screen.
        switch (item.getItemId()) {

            case tv.ip.mano.R.id.btn_menu_add_playlist:
                startActivity(new Intent(this, MyMediaLibraryListActivity.class));
                break;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        return false;
    }

    /**
     * Returns early when the list view holds no media, leaving the controls as they were. If
     * reading the list throws, the exception is printed and the controls are enabled anyway.
     */
    public void enableClsControls() {

        try {
            if (listView.getMediaList().isEmpty()) return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        playButton.setEnabled(true);
        playShuffleButton.setEnabled(true);
        stopButton.setEnabled(true);

        playButton.setAlpha(1f);
        playShuffleButton.setAlpha(1f);
        stopButton.setAlpha(1f);

        // Prev and next are only enabled while the bot is playing.
        if (cloudStreamController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING)) {
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            prevButton.setAlpha(1f);
            nextButton.setAlpha(1f);
        }
    }

    /**
     * Disables and dims all five playback buttons; visibility is left unchanged.
     */
    public void disableClsControls() {

        playButton.setEnabled(false);
        playShuffleButton.setEnabled(false);
        stopButton.setEnabled(false);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);

        playButton.setAlpha(0.5f);
        playShuffleButton.setAlpha(0.5f);
        stopButton.setAlpha(0.5f);
        prevButton.setAlpha(0.5f);
        nextButton.setAlpha(0.5f);
    }

    @Override
    public void onClsStateChanged(CloudStreamController.ClsState state) {
        updateClsControls();
    }

    @Override
    public EmptyCallbackListener createCallbackListener() {

        return new EmptyCallbackListener(MyPlaylistActivity.this) {

            @Override
            public void onSettingsChanged(boolean podcast, boolean responseOnly, String requestId) {
                showPlayerFragment(podcast, responseOnly, requestId, true);
            }
        };
    }

}
