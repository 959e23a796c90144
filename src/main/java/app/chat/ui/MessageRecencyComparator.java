/*
 * Orders call requests newest first by serverTime. Equal times fall back to source compared
 * case-insensitively; for example, bob sorts before Carol.
 */
package app.chat.ui;

import app.model.CallRequest;

import java.util.Comparator;

public class MessageRecencyComparator implements Comparator {

    public MessageRecencyComparator(NotificationListFragment arg0) {

    }

    @Override
    public int compare(Object arg0, Object arg1) {
        CallRequest msg1 = (CallRequest) arg0;
        CallRequest msg2 = (CallRequest) arg1;
        if (msg1.serverTime < msg2.serverTime) {
            return 1;
        } else if (msg1.serverTime > msg2.serverTime) {
            return -1;
        }
        return msg1.source.toLowerCase().compareTo(msg2.source.toLowerCase());
    }
}
