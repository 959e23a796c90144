/*
 * Periodic sweep of the controller's pending requests. It times out stale requests through their
 * handlers, removes them, and reposts itself as retryTask on the controller's handler every ten
 * seconds.
 */
package app.cloud.command;

import java.util.ArrayList;

import app.call.audio.AppController;
import app.util.Logger2;

public class RequestTimeoutTask implements Runnable {

  public final CloudStreamController controller;

  public RequestTimeoutTask(CloudStreamController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    // Removing any queued copy first keeps a single repost in flight.
    controller.handler.removeCallbacks(controller.retryTask);
    synchronized (controller.pendingRequests) {
      Logger2.debug("CloudStreamController", "refreshPendingRequests");
      // With nothing pending it returns before reposting, so the sweep stops until retryTask is
      // posted again.
      if (controller.pendingRequests.size() <= 0) {
        return;
      }
      long curTs = System.currentTimeMillis();
      ArrayList<Long> tremove = new ArrayList<Long>();
      for (int i = 0; i < controller.pendingRequests.size(); i++) {
        long reqKey = controller.pendingRequests.keyAt(i);
        CloudRequest req = controller.pendingRequests.get(reqKey);
        if (AppController.DEBUG) {
          try {
            Logger2.debug("CloudStreamController", "refreshPendingRequests: " + reqKey + ": " + req.describe() + "req.getTs(): " + req.timestamp + " - curTs: " + curTs);
          } catch (Exception e) {
          }
        }
        // requests older than one minute are timed out
        if (req != null && req.timestamp + 60000L < curTs) {

          if (AppController.DEBUG) {
            try {
              Logger2.debug("CloudStreamController", "refreshPendingRequests: REMOVE: " + reqKey + ": " + req.describe());
            } catch (Exception e) {
            }
          }

          // Keys are collected and removed after the loop, since removing while indexing by keyAt
          // would shift later entries and skip some of them.
          tremove.add(reqKey);
          try {
            // Exceptions from a handler are caught so the rest of the sweep still runs. A request
            // stamped at T is timed out by the first sweep after T + 60000 ms, not at exactly that
            // moment.
            req.handler.handleTimeout();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      for (Long reqKey : tremove) {
        Logger2.debug("CloudStreamController", "timeout command (" + reqKey + ")");
        controller.pendingRequests.remove(reqKey);
      }
      controller.handler.postDelayed(controller.retryTask, 10000L);
    }
  }

}
