// Stand-in for react-native-screens' Screen (part of React Native's UI engine, not served): the
// members that ui.screens.ScreenUtilsKt and ScreenTransitionGate call, under the names they call.
package com.swmansion.rnscreens;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class Screen extends FrameLayout {
    public enum StackPresentation { PUSH, MODAL, FORM_SHEET }

    /** The sheet's detents, in the order they were set. */
    public static final class SheetDetents {
        private final List<Double> detents;

        public SheetDetents(List<Double> detents) {
            this.detents = new ArrayList<>(detents);
        }

        /** The number of detents. */
        public int d() {
            return detents.size();
        }

        /** The first detent. */
        public double l() {
            return detents.get(0);
        }
    }

    private StackPresentation stackPresentation = StackPresentation.PUSH;
    private boolean sheetShouldOverflowTopInset;
    private SheetDetents sheetDetents = new SheetDetents(new ArrayList<>());
    private boolean transitionEnded;

    public Screen(Context context) {
        super(context);
    }

    public StackPresentation getStackPresentation() {
        return stackPresentation;
    }

    public void setStackPresentation(StackPresentation stackPresentation) {
        this.stackPresentation = stackPresentation;
    }

    public boolean getSheetShouldOverflowTopInset() {
        return sheetShouldOverflowTopInset;
    }

    public void setSheetShouldOverflowTopInset(boolean sheetShouldOverflowTopInset) {
        this.sheetShouldOverflowTopInset = sheetShouldOverflowTopInset;
    }

    public SheetDetents getSheetDetents() {
        return sheetDetents;
    }

    public void setSheetDetents(List<Double> detents) {
        this.sheetDetents = new SheetDetents(detents);
    }

    /** Marks the screen's transition as ended. */
    public void A() {
        transitionEnded = true;
    }

    public boolean isTransitionEnded() {
        return transitionEnded;
    }

    /** Asks for a new layout pass now that the transition is over. */
    public void F() {
        requestLayout();
    }
}
