/*
 * Waits for both a dismissal and an appearance on a screen, in either order. Once both have been
 * reported, it calls screen.A() and then screen.F().
 */
package ui.screens;

import kotlin.jvm.internal.Intrinsics;

import com.swmansion.rnscreens.Screen;

public final class ScreenTransitionGate {
    private boolean appeared;
    /**
     * Neither flag is ever cleared, so once both are set every further onDismissed or onAppeared
     * call repeats the two calls.
     */
    private boolean dismissed;

    private final void notifyIfReady(Screen screen) {
        if (this.dismissed && this.appeared) {
            screen.A();
            screen.F();
        }
    }

    public final void onDismissed(Screen screen) {
        Intrinsics.checkNotNullParameter(screen, "screen");
        this.dismissed = true;
        notifyIfReady(screen);
    }

    public final void onAppeared(Screen screen) {
        Intrinsics.checkNotNullParameter(screen, "screen");
        this.appeared = true;
        notifyIfReady(screen);
    }
}
