/*
 * Holds an int guarded by a logical timestamp so only strictly newer updates take effect, and
 * notifies listeners when the value really changes; subclasses decide through callListeners how
 * each listener is invoked.
 */
package im.getsocial.sdk.core.util;

import java.util.ArrayList;
import java.util.List;

public abstract class NumberMonitor<T> {

    private volatile int number;
    private volatile long timestamp;


    public int getNumber() {
        return number;
    }

    public synchronized void changeNumber(int deltaNumber) {
        // Using timestamp + 1 makes an unstamped update always newer than the current state.
        changeNumber(deltaNumber, timestamp + 1);
    }

    public synchronized void changeNumber(int deltaNumber, long postponedTimestamp) {
        setNumber(number + deltaNumber, postponedTimestamp);
    }

    public synchronized void setNumber(int newNumber) {
        setNumber(newNumber, timestamp + 1);
    }

    public synchronized void setNumber(int newNumber, long postponedTimestamp) {
        // With timestamp 5, setNumber(3, 5) is ignored, while setNumber(3, 7) moves the timestamp
        // to 7 even if 3 is already the number.
        if (this.timestamp < postponedTimestamp) {
            this.timestamp = postponedTimestamp;
            if (newNumber != this.number) {
                this.number = newNumber;
                // A copy lets listeners add or remove themselves while being called.
                callListeners(new ArrayList<>(listeners), newNumber);
            }
        }
    }

    private List<T> listeners = new ArrayList<>();

    public void addListener(T listener) {
        listeners.add(listener);
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    protected abstract void callListeners(List<T> listenersCopy, int newNumber);
}
