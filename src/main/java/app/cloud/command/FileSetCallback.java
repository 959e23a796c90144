/*
 * Turns the JSON answer to a playlist file change into one RecordingItem and passes it to the
 * callback. The "file" object's id goes to title, name to url, and duration and order are copied,
 * and the item is marked CLS_SAVED. A top-level "version" replaces the controller's version when
 * present. JSON that cannot be parsed becomes onFailure with an empty CommandResponse, and errors
 * and timeouts go straight to the callback.
 */
package app.cloud.command;

import org.json.JSONObject;

import app.model.RecordingItem;

// Answer to a playlist file change (SETFILE, ADDFILE): {"version", "file": {"id", "order"}}, the file with its new order
// under "file", as the other version reads both answers
public class FileSetCallback extends ResponseHandler {

  public final CloudStreamController controller;

  public final ResponseCallback callback;

  public FileSetCallback(CloudStreamController controller, ResponseCallback callback) {
    this.controller = controller;
    this.callback = callback;
  }

  @Override
  public void handleResponse(CloudRequest req, String response) {
    try {
      JSONObject answer = new JSONObject(response);
      // Without a "file" key an empty object is read instead, so the item comes out with empty
      // strings and a zero duration and order rather than failing.
      JSONObject jfile = answer.has("file") ? answer.getJSONObject("file") : new JSONObject();
      RecordingItem item = new RecordingItem();
      item.title = jfile.optString("id");
      item.url = jfile.optString("name");
      item.durationSeconds = jfile.optInt("duration");
      item.order = jfile.optLong("order");
      item.uploadState = RecordingItem.UploadState.CLS_SAVED;
      controller.version = answer.optLong("version", controller.version);
      callback.onSuccess(item);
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
