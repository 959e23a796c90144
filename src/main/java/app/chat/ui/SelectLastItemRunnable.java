/*
 * Scrolls the private chat list to a chosen message: the last adapter row by default, or the
 * lowest-index message whose direction is not 1 and whose status is not 5.
 */
package app.chat.ui;

public class SelectLastItemRunnable implements Runnable {

    public final PrivateChatFragment fragment;

    public SelectLastItemRunnable(PrivateChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int lastPosition = fragment.messageAdapter.getCount() - 1;
        // Select up
        for (int i = fragment.messages.size() - 1; i >= 0; i --) {
            if (fragment.messages.get(i).direction != 1 && fragment.messages.get(i).status != 5) {
                lastPosition = i;
            }
        }
        fragment.messageList.setSelection(lastPosition);
    }
}
