package app.cloud.command;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.call.audio.AppController;
import app.model.RecordingItem;
import app.storage.ChatDatabase;
import app.util.Logger2;

// Cloud stream of a channel: the bot that keeps the media library, plays the playlist and records.
// Each command goes to the playlist service (AppSettings.playlistService) as "<target> <command> <id> ..." and is
// kept until the service answers it (handleResponse) or it times out (retryTask)
public class CloudStreamController {

  /**
   * setupClsControls picks the buttons by the ordinal of this enum (0 stopped through 4 recording
   * paused), so the order of the constants must not change.
   */
  public enum ClsState {
    CLS_STATE_BOT_STOPPED,
    CLS_STATE_BOT_PLAYING,
    CLS_STATE_BOT_PLAYING_PAUSED,
    CLS_STATE_BOT_RECORDING,
    CLS_STATE_BOT_RECORDING_PAUSED
  }

  /**
   * Called from setState on whatever thread set the state. Listeners that touch views must be
   * called on the UI thread.
   */
  public interface StateListener {
    void onClsStateChanged(ClsState state);
  }

  public AppController appController;
  public String channel = "";
  /**
   * Playlist version last reported by the bot. It is updated from any answer that carries
   * "version".
   */
  public long version = 0;
  /**
   * Last request id handed out. It only grows, under the pendingRequests lock, so two requests
   * never share an id.
   */
  public long lastId = 0;
  public ClsState state = ClsState.CLS_STATE_BOT_STOPPED;
  /**
   * Requests sent and not yet answered, by id. Every read and write holds the lock of this map.
   */
  public final LongSparseArray<CloudRequest> pendingRequests = new LongSparseArray<CloudRequest>();
  // media being transcoded or uploaded, shown in the library with the files of the bot
  public final List<RecordingItem> playlistFiles = Collections.synchronizedList(new ArrayList<RecordingItem>());
  public final List<StateListener> stateListeners = Collections.synchronizedList(new ArrayList<StateListener>());
  public Handler handler;
  public Runnable retryTask;

  public CloudStreamController(AppController appController) {
    this.appController = appController;
    // The handler runs on the main looper, so the timeout task runs on the UI thread.
    this.handler = new Handler(Looper.getMainLooper());
    this.retryTask = new RequestTimeoutTask(this);
  }

  // id of the next request (the screens that build their own requests take it before sending)
  public long getClientId() {
    // Shares the lock with send, so an id taken here is never handed out again by send.
    synchronized (pendingRequests) {
      return ++lastId;
    }
  }

  /**
   * Sends a request and keeps it until it is answered or times out. An id or timestamp of 0 means
   * "not set yet" and is filled in here.
   */
  public void send(CloudRequest request) {
    synchronized (pendingRequests) {
      if (request.id == 0) {
        request.id = ++lastId;
      }
      if (request.timestamp == 0) {
        request.timestamp = System.currentTimeMillis();
      }
      // describe() gives the "<target> <command> <id> ..." line that goes to the playlist service.
      Logger2.debug("CloudStreamController", "sendCommand (" + request.id + ") " + request.describe());
      appController.sendCommand(request.describe(), appController.settings.playlistService, false);
      // The request is stored after the command goes out, still under the lock, so a reply that
      // arrives at once waits on the lock until the request can be found.
      pendingRequests.put(request.id, request);
      // One shared timer: each send pushes the timeout back to 10 s after the latest send, not 10
      // s after each one.
      handler.removeCallbacks(retryTask);
      handler.postDelayed(retryTask, 10000L);
    }
  }

  // answer of the bot to the request id: an error object or the result
  public void handleResponse(long id, String response) {
    // The request is taken out of the map before its handler runs, so a second reply with the same
    // id finds nothing and is dropped.
    CloudRequest request;
    synchronized (pendingRequests) {
      request = pendingRequests.get(id);
      pendingRequests.remove(id);
    }
    // Replies to unknown ids, or to requests without a handler, are ignored.
    if (request == null || request.handler == null) {
      return;
    }
    // A JSON object with "error": true is a failure carrying "message" as its reason. Anything
    // else, including a JSON array or plain text, counts as a result.
    CommandResponse error = null;
    try {
      JSONObject json = new JSONObject(response);
      if (json.optBoolean("error", false)) {
        error = new CommandResponse();
        error.reason = json.optString("message", "");
      }
      // The version is taken even from an error reply, as long as it has the key.
      if (json.has("version")) {
        version = json.optLong("version", version);
      }
    } catch (Exception e) {
      // not an object: a result
    }
    // The handler runs outside the lock, so it may send new requests.
    if (error != null) {
      request.handler.handleError(request, error);
    } else {
      request.handler.handleResponse(request, response);
    }
  }

  /**
   * Builds a request for this channel. On success it applies newState, if not null, and calls the
   * callback. Errors and timeouts go to onFailure.
   */
  private CloudRequest newRequest(TargetType target, CommandType command, final ResponseCallback callback, final ClsState newState) {
    CloudRequest request = new CloudRequest();
    request.target = target;
    request.command = command;
    // the service serves every channel: the request names its channel (argument), as the playlist screens' requests do
    request.argument = channel;
    // The state changes only when the bot answers. Screens that want the buttons to change at once
    // set the state themselves before sending.
    request.handler = new ResponseHandler() {
      @Override
      public void handleResponse(CloudRequest req, String response) {
        // A null newState leaves the state alone, as for FILES and PLAYLISTS commands.
        if (newState != null) {
          setState(newState);
        }
        // the recorder answers STOP with the recording's id, as the first commit's recordStop reads it
        callback.onSuccess(req.target == TargetType.RECORDER && req.command == CommandType.STOP ? recordingId(response) : null);
      }

      @Override
      public void handleError(CloudRequest req, CommandResponse response) {
        callback.onFailure(response);
      }

      @Override
      public void handleTimeout() {
        callback.onFailure(new TimeoutResponse());
      }
    };
    return request;
  }

  /**
   * Reads "id" from the STOP reply. An empty string means the reply had no id or was not a JSON
   * object.
   */
  private static String recordingId(String response) {
    try {
      return new JSONObject(response).optString("id", "");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * State the bot should be in after a command succeeds. A player START and any command not
   * listed, such as GET, SET or DELETE, return null and change nothing. STOP ends in STOPPED for
   * both targets.
   */
  private static ClsState stateAfter(TargetType target, CommandType command) {
    boolean recorder = target == TargetType.RECORDER;
    switch (command) {
      case START:
        return recorder ? ClsState.CLS_STATE_BOT_RECORDING : null;
      case PLAY:
      case RESUME:
      case NEXT:
      case PREV:
        return recorder ? ClsState.CLS_STATE_BOT_RECORDING : ClsState.CLS_STATE_BOT_PLAYING;
      case PAUSE:
        return recorder ? ClsState.CLS_STATE_BOT_RECORDING_PAUSED : ClsState.CLS_STATE_BOT_PLAYING_PAUSED;
      case STOP:
        return ClsState.CLS_STATE_BOT_STOPPED;
    }
    return null;
  }

  /**
   * Player command. Its resulting state comes from stateAfter.
   */
  public void sendCommand(CommandType command, ResponseCallback callback) {
    send(newRequest(TargetType.PLAYER, command, callback, stateAfter(TargetType.PLAYER, command)));
  }

  // the recorder's START, PAUSE/RESUME and STOP
  public void sendRecorderCommand(CommandType command, ResponseCallback callback) {
    // Like sendCommand, but the state comes from the recorder column of stateAfter.
    send(newRequest(TargetType.RECORDER, command, callback, stateAfter(TargetType.RECORDER, command)));
  }

  // stops the bot's recording; a discarded one is not kept in the library
  public void cancelRecording(boolean discard, ResponseCallback callback) {
    // STOPPED is set on success whether or not the recording is discarded.
    CloudRequest request = newRequest(TargetType.RECORDER, CommandType.STOP, callback, ClsState.CLS_STATE_BOT_STOPPED);
    if (discard) {
      request.putParam("discard", true);
    }
    send(request);
  }

  /**
   * Same as sendCommand. It only narrows the callback type.
   */
  public void sendPlayerCommand(CommandType command, ResponseCallback<Void> callback) {
    sendCommand(command, callback);
  }

  /**
   * PLAY with an optional shuffle parameter. Success always means PLAYING.
   */
  public void play(boolean shuffle, ResponseCallback<Void> callback) {
    CloudRequest request = newRequest(TargetType.PLAYER, CommandType.PLAY, callback, ClsState.CLS_STATE_BOT_PLAYING);
    if (shuffle) {
      request.putParam("shuffle", true);
    }
    send(request);
  }

  // asks the bot what the player does
  public void requestState(final ResponseCallback<Void> callback) {
    // GET goes to the player with the channel as its argument, like the requests from newRequest.
    CloudRequest request = new CloudRequest();
    request.target = TargetType.PLAYER;
    request.command = CommandType.GET;
    request.argument = channel;
    // "playing", "paused" and "recording" (any case) map to states. Anything else, including a
    // missing "state", means STOPPED. Success is reported even when the reply does not parse.
    request.handler = new ResponseHandler() {
      @Override
      public void handleResponse(CloudRequest req, String response) {
        try {
          JSONObject json = new JSONObject(response);
          String player = json.optString("state", "");
          if (player.equalsIgnoreCase("playing")) {
            setState(ClsState.CLS_STATE_BOT_PLAYING);
          } else if (player.equalsIgnoreCase("paused")) {
            setState(ClsState.CLS_STATE_BOT_PLAYING_PAUSED);
          } else if (player.equalsIgnoreCase("recording")) {
            setState(ClsState.CLS_STATE_BOT_RECORDING);
          } else {
            setState(ClsState.CLS_STATE_BOT_STOPPED);
          }
          version = json.optLong("version", version);
        } catch (Exception e) {
          e.printStackTrace();
        }
        callback.onSuccess(null);
      }

      @Override
      public void handleError(CloudRequest req, CommandResponse response) {
        callback.onFailure(response);
      }

      @Override
      public void handleTimeout() {
        callback.onFailure(new TimeoutResponse());
      }
    };
    send(request);
  }

  public ClsState getState() {
    return state;
  }

  public boolean isInState(ClsState state) {
    return this.state == state;
  }

  /**
   * The state is stored before listeners are told. Listeners run on the caller's thread, inside
   * the list's lock.
   */
  public void setState(ClsState state) {
    this.state = state;
    synchronized (stateListeners) {
      // Iterates over a copy, so a listener can remove itself during the call without a
      // ConcurrentModificationException.
      for (StateListener listener : new ArrayList<StateListener>(stateListeners)) {
        if (listener != null) {
          listener.onClsStateChanged(state);
        }
      }
    }
  }

  public void removeStateListener(StateListener listener) {
    synchronized (stateListeners) {
      stateListeners.remove(listener);
    }
  }

  // deletes a file of the library
  public void updateLibraryFile(String fileId, ResponseCallback<Void> callback) {
    // FILES DELETE with the file id as the extra field. It changes no state.
    CloudRequest request = newRequest(TargetType.FILES, CommandType.DELETE, callback, null);
    request.extra = fileId;
    send(request);
  }

  /**
   * FILES SET renames a file. The duration goes along only when it is not null.
   */
  public void renameLibraryFile(String fileId, String name, Long duration, ResponseCallback<Void> callback) {
    CloudRequest request = newRequest(TargetType.FILES, CommandType.SET, callback, null);
    request.extra = fileId;
    request.putParam("name", name);
    if (duration != null) {
      request.putParam("duration", duration);
    }
    send(request);
  }

  /**
   * ADDFILE answers with the file and its new order, so FileSetCallback is used instead of
   * newRequest's handler.
   */
  public void addFileToPlaylist(String fileId, ResponseCallback<RecordingItem> callback) {
    CloudRequest request = new CloudRequest();
    request.target = TargetType.PLAYLISTS;
    request.command = CommandType.ADDFILE;
    request.argument = channel;
    request.putParam("id", fileId);
    request.handler = new FileSetCallback(this, callback);
    send(request);
  }

  /**
   * Removes by id from the channel's playlist. removeFile and confirmRemoval send exactly this
   * request.
   */
  public void removeFileFromPlaylist(String fileId, ResponseCallback<Void> callback) {
    CloudRequest request = newRequest(TargetType.PLAYLISTS, CommandType.RMFILE, callback, null);
    request.putParam("id", fileId);
    send(request);
  }

  public void removeFile(String fileId, ResponseCallback<Void> callback) {
    removeFileFromPlaylist(fileId, callback);
  }

  public void confirmRemoval(String fileId, ResponseCallback<Void> callback) {
    removeFileFromPlaylist(fileId, callback);
  }

  // a media of the library being transcoded or uploaded: kept in the database until the bot has it
  public void storeMedia(RecordingItem item) {
    // Titles compare without case. A media item already listed is neither added again nor written
    // to the database.
    synchronized (playlistFiles) {
      for (RecordingItem media : playlistFiles) {
        if (media.title.equalsIgnoreCase(item.title)) {
          return;
        }
      }
      // The database write happens after the lock is released.
      playlistFiles.add(item);
    }
    ChatDatabase.instance.setMediaStatus(item.title, item.uploadState);
  }

  // the media the last run left half-way: failed uploads are shown again, the rest is dropped
  public void syncMediaFromDatabase() {
    // All ids are read and the cursor is closed before any item is loaded, so getMedia never runs
    // while this cursor is open.
    List<String> ids = new ArrayList<String>();
    Cursor cursor = null;
    try {
      cursor = ChatDatabase.instance.getReadableDatabase().rawQuery("SELECT id FROM my_cls_media", null);
      while (cursor.moveToNext()) {
        ids.add(cursor.getString(0));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    for (String id : ids) {
      RecordingItem item = ChatDatabase.instance.getMedia(id);
      // Ids whose item is gone or has no upload state are skipped.
      if (item == null || item.uploadState == null) {
        continue;
      }
      // Media stopped before transcoding finished is deleted. Media that had reached transcoding
      // or uploading is kept as UPLOAD_FAILED and listed again. Other states are left as they are.
      switch (item.uploadState) {
        case UNKNOWN:
        case FILE_COPIED:
        case TRANSCODING:
          ChatDatabase.instance.deleteMedia(id);
          break;
        case TRANSCODE_COMPLETE:
        case UPLOADING:
        case UPLOAD_FAILED:
          item.uploadState = RecordingItem.UploadState.UPLOAD_FAILED;
          storeMedia(item);
          break;
      }
    }
  }
}
