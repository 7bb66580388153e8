/*
 * Holds a process-wide set of no-argument callbacks and invokes every one of them on demand.
 */
package app.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerRegistry {
    public static final ListenerRegistry INSTANCE = new ListenerRegistry();
    public static final CopyOnWriteArraySet<Function0<Unit>> listeners = new CopyOnWriteArraySet<>();

    private ListenerRegistry() {
    }

    public final CopyOnWriteArraySet<Function0<Unit>> getListeners() {
        return listeners;
    }

    public static void notifyListeners() {
        // The copy-on-write iterator walks a snapshot, so a callback may add or remove listeners
        // while this loop runs.
        for (Function0<Unit> listener : listeners) {
            listener.invoke();
        }
    }
}
