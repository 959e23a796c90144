/*
 * Timeout check for the manager's pending channel requests, run as refreshTask. Under the pending
 * lock it finds each request whose timestamp is more than 6000 ms behind server time. It either
 * resends that request through sendRequest, or drops it and calls its callback's onFailure.
 */
package app.channel.list;

import java.util.ArrayList;
import java.util.List;

public class ChannelListRefresher implements Runnable {

    public final ChannelListManager manager;

    public ChannelListRefresher(ChannelListManager manager2) {
        this.manager = manager2;
    }

    @Override
    public void run() {

        // Cancels any other queued run, so only the repost at the end of this run stays scheduled.
        manager.handler.removeCallbacks(manager.refreshTask);

        synchronized (manager.pending) {

            // Remove timed out requests
            if (manager.pending.size() > 0) {
                List<Long> expired = new ArrayList<>();

                long now = manager.app.getServerTime();
                for (int i = 0; i < manager.pending.size(); i++) {
                    long requestId = manager.pending.keyAt(i);
                    ChannelRequest request = manager.pending.get(requestId);
                    if (request != null && request.timestamp + 6000 < now) {
                        request.retryCount++;
                        // retryCount starts at 0, so the first timeout raises it to 1 and fails
                        // the request. A resend happens only if it was set negative.
                        if (request.retryCount <= 0) {
                            manager.sendRequest(request);
                        }
                        else {
                            expired.add(requestId);
                            try {
                                request.callback.onFailure();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Removal waits until after the loop, so the keyAt indexes stay valid during the
                // scan.
                for (long requestId : expired) {
                    manager.pending.remove(requestId);
                }

                // Reposts only when requests were pending at the start of this run.
                manager.handler.postDelayed(manager.refreshTask, 1000); // 1s
            }
        }
    }

}
