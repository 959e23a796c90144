/*
 * Callback for one request tied to a chat message; it passes the outcome to each of the manager's
 * non-null sync listeners while holding the lock on the listener list. A failure reports the
 * message's sequence and source id through onRangeLoaded. A success reads seq and req_id from the
 * response body, passes the request id to handleRequestId first, and then reports both values
 * through onSizeProgress.
 */
package app.call.audio;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ChatMessage;
import app.util.ChatNotification.NotificationType;

public class TransferEventHandler extends JsonResponseCallback {

  public final AppController manager;
  public final ChatMessage info;

  public TransferEventHandler(AppController manager, ChatMessage info) {
    this.manager = manager;
    this.info = info;
  }

  @Override
  public void onError(ApiException error, Object responseBody, NotificationType notificationType) {
    synchronized (manager.listeners) {
      if (manager.listeners != null && !manager.listeners.isEmpty()) {
        for (SyncListener l : manager.listeners) {
          if (l != null)
            l.onRangeLoaded(info.sequence, info.sourceId);
        }
      }
    }
  }

  @Override
  public void onSuccess(Object object, NotificationType notificationType) throws JSONException {
    JSONObject responseObj = (JSONObject) object;
    JSONObject body = responseObj.getJSONObject("body");

    // seq is read as an int and widened to long. A missing body, seq or req_id throws
    // JSONException to the caller before any listener is told.
    long seq = body.getInt("seq");
    long reqId = body.getLong("req_id");
    manager.handleRequestId(reqId);
    synchronized (manager.listeners) {
      if (manager.listeners != null && !manager.listeners.isEmpty()) {
        for (SyncListener l : manager.listeners) {
          if (l != null)
            l.onSizeProgress(seq, reqId);
        }
      }
    }
  }

}
