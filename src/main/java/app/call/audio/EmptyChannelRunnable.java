/*
 * Main-thread task that reports a first page with no channels to the request's callback as a
 * failure.
 */
package app.call.audio;

public class EmptyChannelRunnable implements Runnable {
    public final ChannelListCallback owner;

    public EmptyChannelRunnable(ChannelListCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.request.callback.onFailure();
    }
}
