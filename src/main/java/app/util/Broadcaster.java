/*
 * Shared Observable that sends each published object to all registered observers; setChanged is
 * needed, or notifyObservers sends nothing.
 */
package app.util;

import java.util.Observable;

public class Broadcaster extends Observable {
    public static Broadcaster instance = new Broadcaster();

    public void publish(Object object) {
        synchronized (this) {

            setChanged();
            notifyObservers(object);
        }
    }
}
