/*
 * Counting lock on the object monitor: lock waits while another thread owns it, then records the
 * caller as owner and adds one hold; unlock drops a hold from any thread.
 */
package im.getsocial.sdk.core.util;

/**
 * A lock that its holding thread may take again, and that any thread may release: it is free once
 * every hold has been given back.
 */
public class TransferableLock {

    private static final String TAG = "TransferableLock";

    private Thread owner;
    private int holds;

    public synchronized void lock(String tag) {
        boolean interrupted = false;
        while (owner != null && owner != Thread.currentThread()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt doesn't end the wait; the flag is set again once the lock is held.
                interrupted = true;
            }
        }
        owner = Thread.currentThread();
        holds++;
        Log.d(TAG, "Locked by %s", tag);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void unlock(String tag) {
        // With no holds left, unlocking does nothing; reaching zero frees the lock and wakes every
        // waiter so one of them can take it.
        if (holds > 0 && --holds == 0) {
            owner = null;
            notifyAll();
        }
        Log.d(TAG, "Unlocked by %s", tag);
    }
}
