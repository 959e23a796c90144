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

        manager.handler.removeCallbacks(manager.refreshTask);

        synchronized (manager.pending) {

            // Remove timed out requests
            if (manager.pending.j() > 0) {
                List<Long> expired = new ArrayList<>();

                long now = System.currentTimeMillis();
                for (int i = 0; i < manager.pending.j(); i++) {
                    long requestId = manager.pending.g(i);
                    ChannelRequest request = manager.pending.e(requestId);
                    if (request != null && request.timestamp + 6000 < now) {
                        request.retryCount++;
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

                for (long requestId : expired) {
                    manager.pending.i(requestId);
                }

                manager.handler.postDelayed(manager.refreshTask, 1000); // 1s
            }
        }
    }

}
