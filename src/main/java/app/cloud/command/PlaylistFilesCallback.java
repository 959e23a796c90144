/*
 * Parses the JSON array answered for the active playlist into RecordingItems, one per element and
 * in array order, and passes the whole list to onSuccess. Each element's id goes to title and its
 * name to url, duration and order are copied, the kind is UNKNOW and the state CLS_SAVED. Any
 * parse error, even in a single element, drops the list and reports onFailure with an empty
 * CommandResponse; errors and timeouts go straight to the callback.
 */
package app.cloud.command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.RecordingItem;

// Answer to the listing of the active playlist (LISTFILES)
public class PlaylistFilesCallback extends ResponseHandler {

  public final CloudStreamController controller;

  public final ResponseCallback callback;

  public PlaylistFilesCallback(CloudStreamController controller, ResponseCallback callback) {
    this.controller = controller;
    this.callback = callback;
  }

  @Override
  public void handleResponse(CloudRequest req, String response) {
    try {
      JSONArray files = new JSONArray(response);
      List<RecordingItem> listFiles = new ArrayList<>();
      // An empty array gives an empty list, which is still reported as a success.
      for (int i = 0; i < files.length(); i++) {
        JSONObject jfile = files.getJSONObject(i);
        RecordingItem item = new RecordingItem();
        item.title = jfile.optString("id");
        item.url = jfile.optString("name");
        item.durationSeconds = jfile.optInt("duration");
        item.order = jfile.optLong("order");
        item.mediaKind = RecordingItem.MediaKind.UNKNOW;
        item.uploadState = RecordingItem.UploadState.CLS_SAVED;
        listFiles.add(item);
      }
      callback.onSuccess(listFiles);
    } catch (Exception e) {
      e.printStackTrace();
      callback.onFailure(new CommandResponse());
    }
  }

  @Override
  public void handleError(CloudRequest req, CommandResponse response) {
    callback.onFailure(response);
  }

  @Override
  public void handleTimeout() {
    callback.onFailure(new TimeoutResponse());
  }

}
