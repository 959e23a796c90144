/*
 * Shares one process-wide Observable; updateValue marks it changed and passes the given object to
 * every registered observer while holding its lock.
 */
package tv.ip.my.util;

import java.util.Observable;

public class NetworkObservable extends Observable {

    private static NetworkObservable instance = new NetworkObservable();

    public static NetworkObservable getInstance() {
        return instance;
    }

    private NetworkObservable() {

    }

    public void updateValue(Object data) {
        synchronized (this) {
            setChanged();
            notifyObservers(data);
        }
    }
}
