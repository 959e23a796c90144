/*
 * Builds sequenced commands for file-library, playlist, player and recorder operations on a remote
 * bot, sends them through the application controller, and routes each JSON reply back to the
 * listener of the request it answers. Every request takes a fresh sequence number from
 * getNextReqId and is stored in mRequestList once it has been sent; handleResponse later finds it
 * by that number, checks the reply for an error flag and calls onResponse or onResponseError. A
 * Handler-driven sweep calls onTimeOut for requests left unanswered too long. Successful player
 * and recorder replies update a shared ClsState and notify registered ClsPlayerEvents listeners.
 * init must run before any request is sent, because it fetches the application controller, creates
 * the Handler and replays stored media records so that completed uploads are registered and
 * unfinished ones are reported as failed.
 */
package tv.ip.my.cloudStream;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.util.Logger;

/******************************************************************************************************
 * Class: CloudStreamController
 *
 * Description: responsible for handling all Cloud Stream communication to BOT
 ******************************************************************************************************/
public class CloudStreamController {

    /**
     * Tag for this class's own log lines; sendCommand and the state accessors log under a separate
     * "CLOUDSTREAMLOG" tag instead.
     */
    private final String TAG = "CloudStreamController";

    /**
     * Assigned only in init; every send and upload goes through it, so a request made before init
     * fails with a NullPointerException.
     */
    private AppController mAppController;

    /**
     * Local record of what the bot is doing. In this class it changes only after a player or
     * recorder reply arrives without an error flag; setCurrentClsState is public, so other code
     * can also set it.
     */
    public enum ClsState {
        CLS_STATE_BOT_STOPPED,
        CLS_STATE_BOT_PLAYING,
        CLS_STATE_BOT_PLAYING_PAUSED,
        CLS_STATE_BOT_RECORDING,
        CLS_STATE_BOT_RECORDING_PAUSED
    }

    /**
     * Requests sent but not yet answered, keyed by sequence number. An entry leaves when its reply
     * arrives or the sweep times it out; sendCommand, handleResponse and refreshPendingRequests
     * touch it only inside synchronized blocks on this map.
     */
    private final LongSparseArray<CloudStreamRequest> mRequestList = new LongSparseArray<CloudStreamRequest>();
    /**
     * Media whose upload has started but has no outcome yet, plus records marked UPLOAD_FAILED
     * during init. addUploadingMedia keeps ids unique, ignoring case, and requestLibraryFiles
     * appends these entries after the server's files.
     */
    private final List<ClsMedia> mUploadingMedia = new ArrayList<ClsMedia>();
    /**
     * Last sequence number handed out; it starts at 0, so the first request carries 1.
     */
    private long mReqid = 0;
    /**
     * Last playlist version read from a reply carrying "version"; setPlaylistFileOrder sends it
     * back, so a reorder uses the value from the most recent getPlaylistInfo, addPlaylistFile(s)
     * or setPlaylistFileOrder reply, or 0 if none has arrived yet.
     */
    private long playlistVersion = 0;
    /**
     * Channel placed on every request except createLibraryFile, which uses the media item's own
     * channel; it stays empty until setChannel is called.
     */
    private String channel = "";
    /**
     * Created in init with the no-argument constructor, so it posts to the Looper of the thread
     * that called init, and the timeout sweep runs on that thread.
     */
    private Handler mPendingRequestHandler;
    /**
     * Sweep task, posted both by each successful sendCommand and by the sweep itself for as long
     * as requests remain pending.
     */
    private Runnable mPendingRequestRunnable;
    /**
     * Delay in milliseconds before each sweep of pending requests.
     */
    private final int REFRESH_REQUESTS_TIMER = 5000;
    /**
     * Together with the 5000 ms sweep, a request is declared timed out somewhere between 10 and
     * about 15 seconds after its getTs() value, depending on where the sweeps fall.
     */
    private final int REQUEST_TIMEOUT = 10000; // each request has a limit of 10 seconds to receive a response from cloudStream

    /**
     * Assumed state until the first player or recorder reply arrives.
     */
    private ClsState mClsCurrentState = ClsState.CLS_STATE_BOT_STOPPED;
    /**
     * Even though the list is synchronized, setCurrentClsState still locks it while iterating, as
     * iteration over a synchronizedList requires; add and remove lock it too.
     */
    private final List<ClsPlayerEvents> mPlayerListeners = Collections.synchronizedList(new ArrayList<ClsPlayerEvents>());

    /**
     * Receives the new state after every call to setCurrentClsState, including calls that set the
     * same state again; it runs on whichever thread delivers the reply.
     */
    public interface ClsPlayerEvents {
        void onPlayerStateChange(final ClsState status);
    }

    /**
     * Performs no setup; init must be called before any request method.
     */
    public CloudStreamController() {
    }

    /**
     * Resets the controller and prepares it for sending: pending requests are dropped without any
     * listener being called, a new sweep Handler and task are built, stored media records are
     * wiped once, and the remaining records are replayed.
     */
    public void init() {
        mAppController = AppController.getInstance();

        mRequestList.clear();
        mPendingRequestHandler = new Handler();
        mPendingRequestRunnable = new Runnable() {

            @Override
            public void run() {
                // sendCommand posts this task once per successful send, so several copies can be
                // queued; removing them here collapses, for example, ten quick sends into a single
                // sweep instead of ten back-to-back sweeps.
                mPendingRequestHandler.removeCallbacks(mPendingRequestRunnable);
                refreshPendingRequests();
            }
        };

        // A null value (flag never stored) or false triggers the wipe of all stored media records;
        // the flag is then set to true, so later init calls skip the wipe while it stays set.
        Boolean dbReset = MyDatabaseHelper.getInstance().getConfigBooleanValue("reset_cls_db_key");
        if(dbReset == null || !dbReset) {
            MyDatabaseHelper.getInstance().clearAllClsMedia();
            MyDatabaseHelper.getInstance().setConfigValue("reset_cls_db_key", true);
        }
        // Must come after mAppController and the Handler are assigned, because UPLOAD_COMPLETED
        // records send a create request immediately.
        loadAllPendingMedia();
    }

    /**
     * Reads every stored media record and acts on its status: finished uploads are registered in
     * the library, records from before the upload began are deleted, and records caught between
     * transcoding and a finished upload are marked failed and listed as uploading. Any status not
     * named in the switch, such as CLS_SAVED, is left as it is.
     */
    public void loadAllPendingMedia() {
        List<ClsMedia> list = MyDatabaseHelper.getInstance().getAllClsMedia();

        for(ClsMedia item : list) {

            Logger.log(TAG, "getAllClsMedia: " + item.getId() + " -> " + item.getStatus().name() + " -> " + item.getChannel());
            switch(item.getStatus()) {
                // The upload itself is done and only the library entry is missing. On success
                // createLibraryFile removes the record and the local file itself, so the empty
                // listener need not act; on error or timeout the record stays, and the next init
                // tries again.
                case UPLOAD_COMPLETED: {
                    Logger.log(TAG, "uploadedMedia: " + item.getId() + " -> " + item.getAwsid());
                    createLibraryFile(item, new SimpleResponseListener<String>() {
                        @Override
                        public void onSuccess(String fileId) {}

                        @Override
                        public void onError(CloudStreamError error) {}
                    });
                } break;
                // Records that never reached the upload stage are only removed from the database;
                // nothing is retried.
                case UNKNOWN:
                case FILE_COPIED:
                case TRANSCODING:
                    MyDatabaseHelper.getInstance().removeClsMedia(item.getId());
                    break;
                // These records are rewritten as UPLOAD_FAILED both in memory and in the database,
                // then added to mUploadingMedia so that requestLibraryFiles returns them alongside
                // the server's files.
                case TRANSCODE_COMPLETE:
                case UPLOADING:
                case UPLOAD_FAILED:
                    item.setStatus(ClsMedia.Status.UPLOAD_FAILED);
                    MyDatabaseHelper.getInstance().updateClsMediaStatus(item.getId(), item.getStatus());
                    addUploadingMedia(item);
                    break;
            }
        }
    }

    /**
     * Pre-increment, so calls return 1, 2, 3 and so on. The value becomes the request's key in
     * mRequestList, and handleResponse must be given the same number to find the request.
     */
    public long getNextReqId() {
        return ++mReqid;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Affects only requests built afterwards; requests already sent keep the channel they were
     * built with.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Linear scan comparing ids without regard to case: with an entry whose id is "Abc" already
     * listed, adding one with id "abc" leaves the list unchanged.
     */
    private void addUploadingMedia(ClsMedia m) {
        boolean found = false;

        for(ClsMedia item : mUploadingMedia) {
            if(item.getId().equalsIgnoreCase(m.getId())) {
                found = true;
                break;
            }
        }

        if(!found) {
            mUploadingMedia.add(m);
        }
    }

    /**
     * Looks for a listed entry with the same id, ignoring case, and removes that stored instance,
     * so a different ClsMedia object carrying the same id still removes it. If no id matches it
     * falls back to m itself, and remove then does nothing unless the list holds an equal object.
     */
    public void removeUploadingMedia(ClsMedia m) {
        ClsMedia media = m;

        for (ClsMedia item : mUploadingMedia) {
            if(item.getId().equalsIgnoreCase(m.getId())) {
                media = item;
                break;
            }
        }

        if(mUploadingMedia.contains(media)) {
            mUploadingMedia.remove(media);
        }
    }

    /**
     * Lists the media as uploading before handing the file to the application controller, so a
     * requestLibraryFiles call made during the upload includes it. On either outcome the entry is
     * dropped before the caller's listener runs; that removal uses List.remove with the given
     * object, which relies on ClsMedia equality rather than the id match used by
     * removeUploadingMedia.
     */
    public void uploadLibraryFile(final File file, final ClsMedia clsMedia, final SimpleResponseListener<String> listener) {

        addUploadingMedia(clsMedia);

        mAppController.clsUploadFile(file, clsMedia, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                mUploadingMedia.remove(clsMedia);

                listener.onSuccess(response);
            }

            @Override
            public void onError(CloudStreamError error) {
                mUploadingMedia.remove(clsMedia);

                listener.onError(error);
            }
        });
    }

    /**
     * Registers an uploaded file in the library by sending a FILES CREATE request on the media's
     * own channel with its storage key from getAwsid, its title and its duration. Returns the
     * result of sendCommand; when that is false the request was never registered, so no listener
     * method will be called.
     */
    public boolean createLibraryFile(final ClsMedia media, final SimpleResponseListener<String> listener) {
        Logger.log(TAG,"createLibraryFile: " + media.getId() + " -> " + media.getAwsid());

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.FILES)
                .setAction(PlayListAction.CREATE)
                .setChannel(media.getChannel())
                .addParam("key", media.getAwsid())
                .addParam("name", media.getTitle())
                .addParam("duration", media.getDuration())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String response) {
                        super.onResponse(request, response);
                        JSONObject resp = null;
                        try {
                            resp = new JSONObject(response);
                            // A reply without "id" gives the listener an empty string.
                            final String key = resp.optString("id","");

                            // remove file from db...
                            MyDatabaseHelper.getInstance().removeClsMedia(media.getId());

                            // The media id doubles as the path of the local temporary file; any
                            // exception while deleting it is swallowed so that onSuccess still
                            // runs.
                            try {
                                // remove temp file...
                                File file = new File(media.getId());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            catch(Exception e) {
                            }

                            listener.onSuccess(key);

                        } catch (JSONException e) {
                            // A reply that is not a JSON object ends here, and the listener
                            // receives neither onSuccess nor onError.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        listener.onError(error);
                    }

                    // Called by refreshPendingRequests once the request is overdue; turning the
                    // timeout into a TimeoutError lets callers handle every failure in onError
                    // alone.
                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        listener.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);

    }

    /**
     * Asks for the library files of the "active" playlist and maps each array element to a
     * ClsMedia with id, name, duration, order and the "added" flag as its selected state, typed
     * UNKNOW, marked CLS_SAVED and timestamped with the controller's current time; the media still
     * being uploaded locally are appended after them.
     */
    public boolean requestLibraryFiles(final SimpleResponseListener<List<ClsMedia>> listener) {
        Logger.log(TAG,"requestLibraryFiles");

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.FILES)
                .setAction(PlayListAction.LIST)
                .setChannel(getChannel())
                .addParam("playlist_id","active")
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String response) {
                        super.onResponse(request, response);
                        JSONArray jsonArray = null;
                        try {
                            // The reply must be a JSON array; a parse failure, or an element that
                            // is not an object, is caught below and the listener is not called.
                            jsonArray = new JSONArray(response);

                            List<ClsMedia> lst = new ArrayList<>();
                            for(int i = 0; i < jsonArray.length(); i++ ) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                ClsMedia m = new ClsMedia();
                                m.setId(item.optString("id"));
                                m.setTitle(item.optString("name"));
                                m.setDuration(item.optInt("duration"));
                                m.setOrder(item.optInt("order"));
                                m.setType(ClsMedia.MediaType.UNKNOW);
                                m.setStatus(ClsMedia.Status.CLS_SAVED);
                                m.setTimestamp(mAppController.getCurrentTimeMillis());
                                m.setSelected(item.optBoolean("added"));
                                lst.add(m);
                            }

                            // Server files first, local uploads last: a reply with 3 files and 2
                            // pending uploads yields 5 items, the uploads at indexes 3 and 4. The
                            // copy means later changes to mUploadingMedia do not alter the
                            // delivered list.
                            List<ClsMedia> files = new ArrayList<>();
                            files.addAll(lst);
                            files.addAll(mUploadingMedia);

                            listener.onSuccess(files);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        listener.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        listener.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);

    }

    /**
     * Passes a null duration, so only the name is sent.
     */
    public boolean updateLibraryFile(final String fileId, String name, SimpleResponseListener<Void> listener) {
        return updateLibraryFile(fileId, name, null, listener);
    }

    /**
     * Sends a FILES SET request that renames the library file with the given id and, when a
     * duration is given, sets it too; any reply without an error flag counts as success and its
     * body is ignored.
     */
    public boolean updateLibraryFile(final String fileId, String name, Long duration, final SimpleResponseListener<Void> listener) {
        Logger.log(TAG,"updateLibraryFile: " + fileId + " - name: " + name);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.FILES)
                .setAction(PlayListAction.SET)
                .setChannel(getChannel())
                .setFileId(fileId)
                .addParam("name", name)
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String response) {
                        super.onResponse(request, response);
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        listener.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        listener.onError(new TimeoutError());
                    }
                })
                .build();

        // Added after build because it is optional: a duration of 0 is still sent, and only null
        // leaves the parameter out.
        if(duration != null) {
            req.addParam("duration", duration);
        }

        return sendCommand(req);
    }

    /**
     * Sends a FILES DELETE request for the given library file id; any reply without an error flag
     * counts as success and its body is ignored.
     */
    public boolean deleteLibraryFile(final String fileId, final SimpleResponseListener<Void> listener) {
        Logger.log(TAG,"updateLibraryFile: " + fileId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.FILES)
                .setAction(PlayListAction.DELETE)
                .setChannel(getChannel())
                .setFileId(fileId)
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String response) {
                        super.onResponse(request, response);
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        listener.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        listener.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);
    }

    /**
     * Sends a PLAYLISTS CREATE request with the name and builds the returned Playlist from the
     * reply's id, name, size and active fields.
     */
    public boolean createPlaylist(final @NonNull String name, final SimpleResponseListener<Playlist> listener) {
        Logger.log(TAG,"createPlaylist: " + name);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.CREATE)
                .setChannel(getChannel())
                .addParam("name", name)
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String response) {
                        super.onResponse(request, response);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            // Missing fields fall back to "", "", 0 and false.
                            Playlist item = new Playlist(
                                    jsonObject.optString("id",""),
                                    jsonObject.optString("name",""),
                                    jsonObject.optInt("size"),
                                    jsonObject.optBoolean("active", false)
                            );
                            listener.onSuccess(item);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        listener.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        listener.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);


    }

    /**
     * Sends a PLAYLISTS DELETE request for the given playlist id; any reply without an error flag
     * counts as success.
     */
    public boolean deletePlaylist(final @NonNull String playlistId, final SimpleResponseListener<Void> listener) {
        Logger.log(TAG,"deletePlaylist: " + playlistId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.DELETE)
                .setChannel(getChannel())
                .setPlaylistId(playlistId)
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String response) {
                        super.onResponse(request, response);
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        listener.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        listener.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);


    }

    /**
     * Sends a PLAYLISTS COUNT request; the parameter named response is the caller's listener,
     * while resp inside is the reply body.
     */
    public boolean countPlaylists(final SimpleResponseListener<Integer> response) {
        Logger.log(TAG,"countPlaylists");

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.COUNT)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(resp);
                            // A reply without "count" reports 0.
                            final int count = jsonObject.optInt("count");
                            response.onSuccess(count);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);
    }

    /**
     * Sends a PLAYLISTS LIST request and turns every element of the returned array into a
     * Playlist, using the same field defaults as createPlaylist.
     */
    public boolean listPlaylists(final SimpleResponseListener<List<Playlist>> response) {
        Logger.log(TAG,"listPlaylists");

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.LIST)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = new JSONArray(resp);
                            final List<Playlist> lst = new ArrayList<>();
                            for(int i = 0; i < jsonArray.length(); i++) {
                                // getJSONObject throws when an element is not an object, which
                                // aborts the whole list; the listener then gets no callback.
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Playlist item = new Playlist(
                                        jsonObject.optString("id",""),
                                        jsonObject.optString("name",""),
                                        jsonObject.optInt("size"),
                                        jsonObject.optBoolean("active", false)
                                );
                                lst.add(item);
                            }
                            response.onSuccess(lst);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);
    }

    public boolean getPlaylistInfo(final SimpleResponseListener<Playlist> response) {
        // Forwards an empty playlist id.
        return getPlaylistInfo("", response);
    }

    /**
     * Sends a PLAYLISTS GET request for one playlist and returns its id, name, size and active
     * flag, storing the playlist version when the reply carries one.
     */
    public boolean getPlaylistInfo(final String playlistId, final SimpleResponseListener<Playlist> response) {
        Logger.log(TAG,"getPlaylistInfo: " + playlistId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.GET)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(resp);

                            //playlist version
                            if(jsonObject.has("version")) {
                                // Only replaced when the key is present, so a reply without it
                                // keeps the earlier value; getInt throws when the value cannot be
                                // read as an int, which skips the listener.
                                playlistVersion = jsonObject.getInt("version");
                            }

                            Playlist item = new Playlist(
                                    jsonObject.optString("id",""),
                                    jsonObject.optString("name",""),
                                    jsonObject.optInt("size", 0),
                                    jsonObject.optBoolean("active", false)
                            );

                            response.onSuccess(item);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .setPlaylistId(playlistId)
                .build();

        return sendCommand(req);
    }

    public boolean requestPlaylistFiles(final SimpleResponseListener<List<ClsMedia>> response) {
        // Forwards an empty playlist id.
        return requestPlaylistFiles("", response);
    }

    /**
     * Sends a PLAYLISTS LISTFILES request and maps the returned array to ClsMedia exactly as
     * requestLibraryFiles does, but without appending the media still being uploaded.
     */
    public boolean requestPlaylistFiles(final String playlistId, final SimpleResponseListener<List<ClsMedia>> response) {
        Logger.log(TAG,"requestPlaylistFiles: " + playlistId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.LISTFILES)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);

                        JSONArray jsonArray = null;
                        try {
                            jsonArray = new JSONArray(resp);

                            List<ClsMedia> lst = new ArrayList<>();
                            for(int i = 0; i < jsonArray.length(); i++ ) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                ClsMedia m = new ClsMedia();
                                m.setId(item.optString("id"));
                                m.setTitle(item.optString("name"));
                                m.setDuration(item.optInt("duration"));
                                m.setOrder(item.optInt("order"));
                                m.setType(ClsMedia.MediaType.UNKNOW);
                                m.setStatus(ClsMedia.Status.CLS_SAVED);
                                m.setTimestamp(mAppController.getCurrentTimeMillis());
                                m.setSelected(item.optBoolean("added"));
                                lst.add(m);
                            }

                            response.onSuccess(lst);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .setPlaylistId(playlistId)
                .build();

        return sendCommand(req);
    }

    public boolean addPlaylistFile(String fileId, final SimpleResponseListener<ClsMedia> response) {
        // Forwards an empty playlist id.
        return addPlaylistFile(fileId, "", response);
    }

    /**
     * Sends a PLAYLISTS ADDFILE request with the file id and returns the reply's file entry as a
     * ClsMedia carrying only its id and order, while storing any new playlist version.
     */
    public boolean addPlaylistFile(String fileId, String playlistId, final SimpleResponseListener<ClsMedia> response) {
        Logger.log(TAG,"requestPlaylistFiles: " + playlistId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.ADDFILE)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(resp);
                            //playlist version
                            if(jsonObject.has("version")) {
                                playlistVersion = jsonObject.getInt("version");
                            }
                            JSONObject file = jsonObject.optJSONObject("file");
                            ClsMedia item = new ClsMedia();
                            // When the reply has no "file" object the listener still gets a
                            // ClsMedia, just one with no id or order set.
                            if(file != null) {
                                item.setId(file.optString("id", ""));
                                item.setOrder(file.optLong("order"));
                            }
                            response.onSuccess(item);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .setPlaylistId(playlistId)
                .addParam("id", fileId)
                .build();

        return sendCommand(req);
    }

    public boolean addPlaylistFiles(String fileIds, final SimpleResponseListener<List<ClsMedia>> response) {
        // Forwards an empty playlist id.
        return addPlaylistFiles(fileIds, "", response);
    }

    /**
     * Sends a PLAYLISTS ADDFILES request; fileIds goes to the service as the single "ids"
     * parameter, so its format is up to the caller. The reply's "files" array becomes a list of
     * ClsMedia with id and order, and a missing array yields an empty list.
     */
    public boolean addPlaylistFiles(String fileIds, String playlistId, final SimpleResponseListener<List<ClsMedia>> response) {
        Logger.log(TAG,"requestPlaylistFiles: " + playlistId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.ADDFILES)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(resp);
                            //playlist version
                            if(jsonObject.has("version")) {
                                playlistVersion = jsonObject.getInt("version");
                            }
                            JSONArray file = jsonObject.optJSONArray("files");
                            List<ClsMedia> lst = new ArrayList<>();
                            if(file != null) {
                                for(int i=0; i<file.length(); i++) {
                                    JSONObject obj = file.getJSONObject(i);
                                    if(obj != null) {
                                        ClsMedia item = new ClsMedia();
                                        item.setId(obj.optString("id", ""));
                                        item.setOrder(obj.optLong("order"));
                                        lst.add(item);
                                    }
                                }
                            }
                            response.onSuccess(lst);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .setPlaylistId(playlistId)
                .addParam("ids", fileIds)
                .build();

        return sendCommand(req);
    }

    public boolean removePlaylistFile(String fileId, final SimpleResponseListener<Void> response) {
        // Forwards an empty playlist id.
        return removePlaylistFile(fileId, "", response);
    }

    /**
     * Sends a PLAYLISTS RMFILE request for the file id; any reply without an error flag counts as
     * success and its body is ignored.
     */
    public boolean removePlaylistFile(String fileId, String playlistId, final SimpleResponseListener<Void> response) {
        Logger.log(TAG,"requestPlaylistFiles: " + playlistId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.RMFILE)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        response.onSuccess(null);
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .setPlaylistId(playlistId)
                .addParam("id", fileId)
                .build();

        return sendCommand(req);
    }

    /**
     * setPlaylistFileOrder
     *
     * @param fileId: The id of the file whose position is changed.
     * @param order: The new order index of the file.
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean setPlaylistFileOrder(String fileId, long order, final SimpleResponseListener<ClsMedia> response) {
        return setPlaylistFileOrder(fileId, order, "", response);
    }

    /**
     * Sends a PLAYLISTS SETFILE request moving one file to a new order, together with the last
     * known playlist version, and returns the file's id and order from the reply.
     */
    public boolean setPlaylistFileOrder(String fileId, long order, String playlistId, final SimpleResponseListener<ClsMedia> response) {
        Logger.log(TAG,"requestPlaylistFiles: " + playlistId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.SETFILE)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        JSONObject jsonObject = null;

                        try {
                            jsonObject = new JSONObject(resp);
                            //playlist version
                            if(jsonObject.has("version")) {
                                playlistVersion = jsonObject.getInt("version");
                            }

                            JSONObject file = jsonObject.optJSONObject("file");
                            ClsMedia item = new ClsMedia();
                            if(file != null) {
                                item.setId(file.optString("id", ""));
                                item.setOrder(file.optLong("order"));
                            }
                            response.onSuccess(item);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .setPlaylistId(playlistId)
                .addParam("id", fileId)
                .addParam("version", playlistVersion)
                .addParam("order", order)
                .build();

        return sendCommand(req);
    }

    /**
     * play
     *
     * Start playing
     * Params
     *  - channel - The selected channel
     *  - playlist_id - The playlist id
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean play(final SimpleResponseListener<Void> response) {
        return play("", response);
    }

    /**
     * Sends a PLAYER PLAY request for the given playlist; it goes through its own builder rather
     * than playerCmd because it also carries a playlist id.
     */
    public boolean play(String playlistId, final SimpleResponseListener<Void> response) {
        Logger.log(TAG,"play: " + playlistId);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYER)
                .setAction(PlayListAction.PLAY)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        // The state changes and listeners are notified before the caller's
                        // onSuccess runs, so isCurrentClsState(CLS_STATE_BOT_PLAYING) is already
                        // true inside it.
                        setCurrentClsState(ClsState.CLS_STATE_BOT_PLAYING);
                        response.onSuccess(null);
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .setPlaylistId(playlistId)
                .build();

        return sendCommand(req);
    }

    /**
     * stop
     *
     * Stops playing and playlist
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean stop(final SimpleResponseListener<Void> response) {
        return playerCmd(PlayListAction.STOP, response);
    }

    /**
     * pause
     *
     * Pauses playing
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean pause(final SimpleResponseListener<Void> response) {
        return playerCmd(PlayListAction.PAUSE, response);
    }

    /**
     * resume
     *
     * Resumes playing
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean resume(final SimpleResponseListener<Void> response) {
        return playerCmd(PlayListAction.RESUME, response);
    }

    /**
     * next
     *
     * Plays next media on playlist
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean next(final SimpleResponseListener<Void> response) {
        return playerCmd(PlayListAction.NEXT, response);
    }

    /**
     * prev
     *
     * Plays previous media on playlist
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean prev(final SimpleResponseListener<Void> response) {
        return playerCmd(PlayListAction.PREV, response);
    }

    /**
     * playerCmd
     *
     * Helper method to send player commands
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    private boolean playerCmd(final PlayListAction action, final SimpleResponseListener<Void> response) {
        Logger.log(TAG,"playerCmd: " + action.toString());

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.PLAYER)
                .setAction(action)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        // NEXT, PREV and any other action reach default and leave the state
                        // unchanged; a player STOP sets STOPPED no matter what was running before.
                        switch(action) {
                            case PLAY:
                            case RESUME:
                                setCurrentClsState(ClsState.CLS_STATE_BOT_PLAYING);
                                break;
                            case STOP:
                                setCurrentClsState(ClsState.CLS_STATE_BOT_STOPPED);
                                break;
                            case PAUSE:
                                setCurrentClsState(ClsState.CLS_STATE_BOT_PLAYING_PAUSED);
                                break;
                            default:
                                break;
                        }

                        // Runs after the state change, so the caller sees the new state.
                        response.onSuccess(null);
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);
    }

    /**
     * recordStop
     *
     * Stops recording.
     *
     * @param discard: set to true to discard the recording
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean recordStop(final boolean discard, final SimpleResponseListener<String> response) {
        Logger.log(TAG,"recordStop: " + "discard: " + discard);

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.RECORDER)
                .setAction(PlayListAction.STOP)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        // Set before the body is parsed, so the state is STOPPED even when the
                        // reply is not JSON and the listener receives no callback.
                        setCurrentClsState(ClsState.CLS_STATE_BOT_STOPPED);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(resp);
                            // The reply's "id" is passed on, or "" when the reply has none.
                            final String id = jsonObject.optString("id","");
                            response.onSuccess(id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .build();

        // Only true is sent; with discard false the parameter is left out entirely.
        if(discard) {
            req.addParam("discard", true);
        }

        return sendCommand(req);
    }

    /**
     * recordStart
     *
     * Start recording
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean recordStart(final SimpleResponseListener<Void> response) {
        return recorderCmd(PlayListAction.START, response);
    }

    /**
     * recordPause
     *
     * Pause recording
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean recordPause(final SimpleResponseListener<Void> response) {
        return recorderCmd(PlayListAction.PAUSE, response);
    }

    /**
     * recordResume
     *
     * Resumes recording after a pause
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    public boolean recordResume(final SimpleResponseListener<Void> response) {
        return recorderCmd(PlayListAction.RESUME, response);
    }

    /**
     * recorderCmd
     *
     * Helper method to send built cloud stream request
     *
     * @param response: listener for the response
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    private boolean recorderCmd(final PlayListAction action, final SimpleResponseListener<Void> response) {
        Logger.log(TAG,"recorderCmd: " + action.toString());

        CloudStreamRequest req = new CloudStreamRequest.Builder()
                .setSeq(getNextReqId())
                .setCommandType(PlaylistCmdType.RECORDER)
                .setAction(action)
                .setChannel(getChannel())
                .setListener(new CloudStreamResponseListener(){

                    @Override
                    public void onResponse(CloudStreamRequest request, String resp) {
                        super.onResponse(request, resp);
                        // START and RESUME mean RECORDING, PAUSE means RECORDING_PAUSED and STOP
                        // means STOPPED; any other action leaves the state unchanged.
                        switch(action) {
                            case RESUME:
                            case START:
                                setCurrentClsState(ClsState.CLS_STATE_BOT_RECORDING);
                                break;
                            case STOP:
                                setCurrentClsState(ClsState.CLS_STATE_BOT_STOPPED);
                                break;
                            case PAUSE:
                                setCurrentClsState(ClsState.CLS_STATE_BOT_RECORDING_PAUSED);
                                break;
                            default:
                                break;
                        }

                        response.onSuccess(null);
                    }

                    @Override
                    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
                        super.onResponseError(request, error);
                        response.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        response.onError(new TimeoutError());
                    }
                })
                .build();

        return sendCommand(req);
    }

    /**
     * sendCommand
     *
     * Send command to BOT
     * In order to use this function the command must be build using CloudStreamRequest.Builder class
     *
     * @param cmd: command to be sent to BOT
     *
     * @return returns true if the message was successfully sent to BOT and false otherwise
     */
    private boolean sendCommand(CloudStreamRequest cmd) {

        if(AppController.DEBUG) Logger.log("CLOUDSTREAMLOG","sendCommand (" + cmd.getSeq() + ") " + cmd.getCommand());

        // Sending and registering happen under the same lock that handleResponse takes, so a reply
        // handled on another thread waits until the request is in the map and never misses it.
        synchronized (mRequestList) {
            boolean result = mAppController.sendPlaylistSvcCmd(cmd);

            // Only requests the controller reports as sent are tracked, and each one posts another
            // sweep 5000 ms later; on false nothing is stored and no listener callback will ever
            // follow.
            if(result) {
                mRequestList.append(cmd.getSeq(), cmd);
                mPendingRequestHandler.postDelayed(mPendingRequestRunnable, REFRESH_REQUESTS_TIMER);
            }

            return result;
        }
    }

    /**
     * Dispatches one reply by sequence number. The entry is removed before dispatch, so a second
     * reply with the same number, or a reply to a request that already timed out, finds nothing
     * and is ignored. Listener code runs while this lock is held: a send from inside a callback
     * re-enters the same monitor, while sends from other threads wait until it returns.
     */
    public void handleResponse(long reg, String msg) {
        synchronized (mRequestList) {
            CloudStreamRequest req = mRequestList.get(reg);
            mRequestList.remove(reg);

            if(req == null) {
                return;
            }

            try {
                // Error detection looks only at the reply's "error" flag; any other body,
                // including a JSON array or plain text, goes to onResponse.
                CloudStreamError error = getErrorResponse(msg);

                if(error.hasError()) {
                    req.getListener().onResponseError(req, error);
                }
                else {
                    req.getListener().onResponse(req, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getErrorResponse
     *
     * Analyses if the response received has any errors in it.
     *
     * @param msg: The json string received
     *
     * @return returns a CloudStreamError object
     */
    private CloudStreamError getErrorResponse(final String msg) {
        // Returned as constructed whenever the body is not a JSON object or its "error" flag is
        // absent or false.
        CloudStreamError error = new CloudStreamError();

        try {
            JSONObject jsonObject = new JSONObject(msg);

            // The message defaults to "" when the reply has an error flag but no "message".
            if(jsonObject.optBoolean("error", false)) {
                Logger.log(TAG, "getErrorResponse: " + jsonObject.toString());
                error.setHasError(true);
                error.setMessage(jsonObject.optString("message", ""));

                JSONArray jsonArray = jsonObject.optJSONArray("details");
                if(jsonArray != null) {

                    for(int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws on an element that is not an object, which jumps to
                        // the catch below and returns the error with only the details gathered so
                        // far.
                        JSONObject item = jsonArray.getJSONObject(i);

                        CloudStreamError.ErrorDetail detail = new CloudStreamError.ErrorDetail();
                        detail.setCause(item.optString("cause", ""));
                        detail.setValue(item.opt("value"));
                        detail.setField(item.optString("field", ""));
                        error.addError(detail);
                    }

                    // The first detail's cause becomes the detailed message: details
                    // [{"cause":"a"},{"cause":"b"}] give "a". An empty array leaves the detailed
                    // message unset.
                    if(jsonArray.length() > 0) {
                        error.setDetailedMessage(error.getErrorDetails().get(0).getCause());
                    }
                }

            }
        } catch (final JSONException e) {
            // not a json object: treated as a response without errors
        }

        return error;
    }

    /**
     * refreshPendingRequest
     *
     * This function is responsible for refreshing all pending requests. It should remove from the queue all requests
     * that didn't receive any response from cloud stream for more then the REQUEST_TIMEOUT
     */
    private void refreshPendingRequests() {

        // Runs on the Handler thread and holds the same lock as sendCommand and handleResponse, so
        // a reply cannot be dispatched while its request is being timed out.
        synchronized (mRequestList) {
            Logger.log(TAG,"refreshPendingRequests");

            // Rescheduling happens only inside this branch: once a sweep finds the map empty the
            // chain stops, and the next successful send starts it again. A sweep that removes the
            // last entry still posts one more, which then finds nothing.
            if(mRequestList.size() > 0) {
                // get list of registered - remove the ones that timed out
                final List<Long> lst = new ArrayList<Long>();
                final long curTs = System.currentTimeMillis();

                for(int i=0; i<mRequestList.size(); i++) {
                    long key = mRequestList.keyAt(i);
                    CloudStreamRequest req = mRequestList.get(key);

                    if(AppController.DEBUG) Logger.log(TAG,"refreshPendingRequests: " + key + ": " + req.getCommand() + "req.getTs(): " + req.getTs() + " - curTs: " + curTs);

                    // Example: a request with timestamp 1000 seen at 11500 gives 1000 + 10000 =
                    // 11000 < 11500, so it expires; seen at 10500 it survives until a later sweep.
                    if(req != null && (req.getTs() + REQUEST_TIMEOUT) < curTs) {
                        if(AppController.DEBUG) Logger.log(TAG,"refreshPendingRequests: REMOVE: " + key + ": " + req.getCommand());

                        // Keys are only collected here and removed after the loop, because
                        // removing inside the index loop would shift keyAt positions and skip
                        // entries.
                        lst.add(key);

                        // notify the listener that request timed out
                        try {
                            // Errors from one listener are caught so the remaining overdue
                            // requests are still timed out and removed.
                            req.getListener().onTimeOut();
                        }
                        catch (Exception e) {e.printStackTrace();}

                    }
                }

                // remove the ones that timed out of the request map
                for(long reqid : lst) {
                    Logger.log(TAG, "timeout command (" + reqid + ")");
                    // Removing the entry means a reply arriving later for this number is ignored
                    // by handleResponse, so the listener never gets both onTimeOut and a response.
                    mRequestList.remove(reqid);
                }

                // re schedule for refresh again
                mPendingRequestHandler.postDelayed(mPendingRequestRunnable, REFRESH_REQUESTS_TIMER);
            }
        }
    }

    /**
     * Returns the locally tracked state; it may lag the bot, since it moves only when replies come
     * in.
     */
    public ClsState getCurrentClsState() {
        if(AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "getCurrentClsState: " + mClsCurrentState.name());
        return mClsCurrentState;
    }

    /**
     * Assigns the state and then notifies every non-null listener, even when the new state equals
     * the old one. The list is locked while notifying, so a listener that adds or removes
     * listeners from its own callback may cause a ConcurrentModificationException.
     */
    public void setCurrentClsState(ClsState state) {
        if(AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "setCurrentClsState: " + state.name() + " - current state: " + mClsCurrentState.name());
        mClsCurrentState = state;
        synchronized (mPlayerListeners) {
            if (!mPlayerListeners.isEmpty()) {
                for (ClsPlayerEvents listener : mPlayerListeners) {
                    if (listener != null) {
                        listener.onPlayerStateChange(mClsCurrentState);
                    }
                }
            }
        }
    }

    public boolean isCurrentClsState(ClsState state) {
        if(AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "isCurrentClsState: param: " + state.name() + " - mClsCurrentState: " + mClsCurrentState.name());
        // Enum constants are singletons, so reference comparison is exact.
        return (mClsCurrentState == state);
    }

    /**
     * No duplicate check: adding the same listener twice gives it two callbacks per state change.
     * A null entry is accepted and skipped during notification.
     */
    public void addPlayerListener(ClsPlayerEvents playerListener) {
        synchronized (mPlayerListeners) {
            mPlayerListeners.add(playerListener);
        }
    }

    public void removePlayerListener(ClsPlayerEvents playerListener) {
        synchronized (mPlayerListeners) {
            // List.remove drops only the first equal entry, so a listener added twice needs two
            // removals.
            if(mPlayerListeners.contains(playerListener)) {
                mPlayerListeners.remove(playerListener);
            }
        }
    }

}
