/*
 * Main-thread task that reports a failed channel-list request to the callback of the request held
 * by ChannelListCallback.
 */
package app.call.audio;

public class ChannelErrorRunnable implements Runnable {
    public final ChannelListCallback owner;

    public ChannelErrorRunnable(ChannelListCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.request.callback.onFailure();
    }
}
