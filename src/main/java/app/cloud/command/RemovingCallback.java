/*
 * Wraps a callback so that key is dropped from the controller's playlist files on success and on
 * failure, before the wrapped callback runs.
 */
package app.cloud.command;

import app.model.RecordingItem;

public class RemovingCallback implements ResponseCallback {

  public final CloudStreamController controller;

  public final RecordingItem key;

  public final ResponseCallback delegate;

  public RemovingCallback(CloudStreamController controller, RecordingItem key, ResponseCallback delegate) {
    this.controller = controller;
    this.key = key;
    this.delegate = delegate;
  }

  @Override
  public void onSuccess(Object object) {
    // The success value must be a String, or the cast throws before the item is removed.
    String result = (String) object;
    controller.playlistFiles.remove(key);
    delegate.onSuccess(result);
  }

  @Override
  public void onFailure(CommandResponse response) {
    controller.playlistFiles.remove(key);
    delegate.onFailure(response);
  }
}
