/*
 * Reports a React Native pointer-events mode that follows the dimming view's blockGestures flag,
 * read again on every call.
 */
package ui.screens;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.uimanager.PointerEvents;
import com.facebook.react.uimanager.ReactPointerEventsView;

public final class DimmingPointerEventsProvider implements ReactPointerEventsView {
    private final DimmingView dimmingView;

    public DimmingPointerEventsProvider(DimmingView dimmingView) {
        Intrinsics.checkNotNullParameter(dimmingView, "dimmingView");
        this.dimmingView = dimmingView;
    }

    @Override // com.facebook.react.uimanager.ReactPointerEventsView
    public PointerEvents getPointerEvents() {
        // AUTO lets the view be a touch target, so touches stop at it. NONE lets them reach
        // whatever lies beneath it.
        return this.dimmingView.getBlockGestures() ? PointerEvents.AUTO : PointerEvents.NONE;
    }
}
