/*
 * Keeps a per-class-name tally of live objects for debugging. Callers register instances with
 * addReference, which holds each only through a WeakReference so the counter does not keep it
 * alive, and printReferenceCounts logs how many are still reachable. All public entry points share
 * one lazily created instance whose map is guarded by a single lock object. Nothing is recorded
 * until setReferenceCounterEnabled(true) has been called.
 */
package im.getsocial.sdk.core.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstanceCounter {

    private static final String TAG = "InstanceCounter";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile InstanceCounter singleton;
    private Map<String, List<WeakReference>> references = new HashMap<>();
    private Object lock = new Object();

    /**
     * Starts off, so addReference calls made before enabling are dropped, not recorded later.
     */
    private boolean enabled = false;

    private static InstanceCounter getInstance() {
        if (singleton == null) {
            synchronized (InstanceCounter.class) {
                if (singleton == null) {
                    singleton = new InstanceCounter();
                }
            }
        }

        return singleton;
    }

    public static void addReference(String className, Object reference) {
        InstanceCounter counter = getInstance();
        if (!counter.enabled) {
            return;
        }

        synchronized (counter.lock) {
            if (!counter.references.containsKey(className)) {
                counter.references.put(className, new ArrayList<WeakReference>());
            }

            List<WeakReference> weakReferences = counter.references.get(className);
            // purge stale references
            Iterator<WeakReference> iterator = weakReferences.iterator();
            // Besides dropping cleared references, the loop removes any entry for the same object,
            // so registering one object twice still counts once; e.g. list [A, cleared, B] plus
            // addReference(A) ends as [B, A].
            while (iterator.hasNext()) {
                WeakReference next = iterator.next();
                if (next.get() == null) {//reference is lost
                    iterator.remove();
                    continue;
                }

                // Identity comparison, so distinct objects that are equals() still count
                // separately.
                if (next.get() == reference) { //reference already exists
                    iterator.remove();
                }

            }
            weakReferences.add(new WeakReference(reference));
        }
    }


    @SuppressWarnings("unused")
    public static void printReferenceCounts() {
        InstanceCounter counter = getInstance();
        synchronized (counter.lock) {
            Set<Map.Entry<String, List<WeakReference>>> entries = counter.references.entrySet();
            Iterator<Map.Entry<String, List<WeakReference>>> iterator = entries.iterator();
            Log.d(TAG, "---------------- Reference counts");
            while (iterator.hasNext()) {
                Map.Entry<String, List<WeakReference>> next = iterator.next();
                List<WeakReference> value = next.getValue();
                // count only alive references
                Iterator<WeakReference> refIterator = value.iterator();
                while (refIterator.hasNext()) {
                    WeakReference weakReference = refIterator.next();
                    if (weakReference.get() == null) {
                        refIterator.remove();
                    }
                }
                // Size is taken after the purge above; a name whose objects were all collected
                // keeps its map entry and logs 0.
                Log.d(TAG, next.getKey() + " : " + value.size());
            }
            Log.d(TAG, "---------------- ");
        }
    }

    public static void setReferenceCounterEnabled(boolean enabled) {
        getInstance().enabled = enabled;
    }
}
