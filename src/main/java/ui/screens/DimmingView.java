package ui.screens;

import android.content.Context;
import android.view.View;

/**
 * The dimming layer behind a sheet; blockGestures tells whether it takes the touches on it.
 */
public final class DimmingView extends View {
    private boolean blockGestures;

    public DimmingView(Context context) {
        super(context);
    }

    public final boolean getBlockGestures() {
        return this.blockGestures;
    }

    public final void setBlockGestures(boolean blockGestures) {
        this.blockGestures = blockGestures;
    }
}
