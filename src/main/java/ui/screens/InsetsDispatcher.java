/*
 * Fans one window-insets callback out to many listeners, calling each in the order it was
 * registered with the same view and insets.
 */
package ui.screens;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

public final class InsetsDispatcher implements OnApplyWindowInsetsListener {
    /**
     * Duplicates are kept, so a listener added twice runs twice on each dispatch.
     */
    private final List<OnApplyWindowInsetsListener> listeners = new ArrayList<>();

    public final void addListener(OnApplyWindowInsetsListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.add(listener);
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        for (OnApplyWindowInsetsListener listener : this.listeners) {
            // The insets each listener returns are ignored, and the original insets are passed
            // back, so no listener can consume or change what the view receives.
            listener.onApplyWindowInsets(v, insets);
        }
        return insets;
    }
}
