/*
 * Answers the React Native pointer-events query by forwarding it to a replaceable
 * DimmingPointerEventsProvider, and falls back to NONE when there is no delegate.
 */
package ui.screens;

import com.facebook.react.uimanager.PointerEvents;
import com.facebook.react.uimanager.ReactPointerEventsView;

public final class DelegatingPointerEventsProvider implements ReactPointerEventsView {
    /**
     * May be null, either from the constructor or after setDelegate(null). Swapping it changes the
     * answer of the next query without recreating this object.
     */
    private DimmingPointerEventsProvider delegate;

    public DelegatingPointerEventsProvider(DimmingPointerEventsProvider delegate) {
        this.delegate = delegate;
    }

    public final void setDelegate(DimmingPointerEventsProvider delegate) {
        this.delegate = delegate;
    }

    @Override // com.facebook.react.uimanager.ReactPointerEventsView
    public PointerEvents getPointerEvents() {
        PointerEvents pointerEvents;
        DimmingPointerEventsProvider dimmingPointerEventsProvider = this.delegate;
        // Gives NONE when the delegate is null or returns null itself, so without a delegate
        // touches pass through this view.
        return (dimmingPointerEventsProvider == null || (pointerEvents = dimmingPointerEventsProvider.getPointerEvents()) == null) ? PointerEvents.NONE : pointerEvents;
    }
}
