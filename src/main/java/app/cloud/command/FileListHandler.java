/*
 * Turns a cloud file-list reply into RecordingItem objects and passes them to the callback,
 * followed by the controller's playlist files. Parse failures, error replies and timeouts are all
 * reported through callback.onFailure.
 */
package app.cloud.command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.RecordingItem;

public class FileListHandler extends ResponseHandler {

  public final CloudStreamController controller;

  public final ResponseCallback callback;

  public FileListHandler(CloudStreamController controller, ResponseCallback callback) {
    this.controller = controller;
    this.callback = callback;
  }

  @Override
  public void handleResponse(CloudRequest req, String response) {
    long curTs = System.currentTimeMillis();
    long ts = req.timestamp;
    JSONArray files;
    try {
      files = new JSONArray(response);
      List<RecordingItem> listFiles = new ArrayList<>();
      // Each entry maps "id" to title and "name" to url. Missing keys fall back to org.json
      // defaults: an empty string, 0 or false.
      for (int i = 0; i < files.length(); i++) {
        JSONObject jfile = files.getJSONObject(i);
        RecordingItem item = new RecordingItem();
        item.title = jfile.optString("id");
        item.url = jfile.optString("name");
        item.durationSeconds = jfile.optInt("duration");
        item.order = jfile.optInt("order");
        item.mediaKind = RecordingItem.MediaKind.UNKNOW;
        item.uploadState = RecordingItem.UploadState.CLS_SAVED;
        // The creation time is the moment of parsing, so every item from one reply gets nearly the
        // same time.
        item.createdAt = System.currentTimeMillis();
        boolean added = jfile.optBoolean("added");
        item.selected = added;
        listFiles.add(item);
      }
      // Server entries come first, then the controller's playlistFiles in their existing order.
      listFiles.addAll(controller.playlistFiles);
      callback.onSuccess(listFiles);
    } catch (Exception e) {
      e.printStackTrace();
      callback.onFailure(new CommandResponse());
    }
  }

  @Override
  public void handleError(CloudRequest req, CommandResponse response) {
    long curTs = System.currentTimeMillis();
    long ts = req.timestamp;
    callback.onFailure(response);
  }

  @Override
  public void handleTimeout() {
    // Timeouts report a TimeoutResponse rather than a CommandResponse.
    callback.onFailure(new TimeoutResponse());
  }

}
