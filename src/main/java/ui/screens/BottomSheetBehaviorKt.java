/*
 * Static helpers configure a Material BottomSheetBehavior in one call and return the same
 * instance, so calls can be chained. The presenting helpers set skipCollapsed and fitToContents
 * every time, then apply only the optional arguments that are non-null. Any property without an
 * argument keeps its current value. Each $default bridge takes a bit mask in which every set bit
 * replaces one argument with its default before delegating.
 */
package ui.screens;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public abstract class BottomSheetBehaviorKt {
    /**
     * A null argument leaves its property untouched. Example: presentHalf(b, null, 300, null)
     * changes only skipCollapsed, fitToContents and the peek height, which becomes 300.
     */
    public static final BottomSheetBehavior presentHalf(BottomSheetBehavior bottomSheetBehavior, Integer state, Integer peekHeight, Integer maxHeight) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        // With skipCollapsed false, the collapsed state stays reachable when the sheet is hidden
        // after being expanded.
        bottomSheetBehavior.setSkipCollapsed(false);
        bottomSheetBehavior.setFitToContents(true);
        if (state != null) {
            bottomSheetBehavior.setState(state.intValue());
        }
        if (peekHeight != null) {
            bottomSheetBehavior.setPeekHeight(peekHeight.intValue());
        }
        if (maxHeight != null) {
            bottomSheetBehavior.setMaxHeight(maxHeight.intValue());
        }
        return bottomSheetBehavior;
    }

    /**
     * Bits 1, 2 and 4 of mask reset state, peekHeight and maxHeight to null. For example, mask 6
     * keeps only the state argument.
     */
    public static BottomSheetBehavior presentHalf$default(BottomSheetBehavior bottomSheetBehavior, Integer state, Integer peekHeight, Integer maxHeight, int mask, Object marker) {
        if ((mask & 1) != 0) {
            state = null;
        }
        if ((mask & 2) != 0) {
            peekHeight = null;
        }
        if ((mask & 4) != 0) {
            maxHeight = null;
        }
        return presentHalf(bottomSheetBehavior, state, peekHeight, maxHeight);
    }

    /**
     * Same as presentHalf but passes false to setFitToContents and may also call
     * setHalfExpandedRatio and setExpandedOffset; setMaxHeight is applied last.
     */
    public static final BottomSheetBehavior presentCustom(BottomSheetBehavior bottomSheetBehavior, Integer state, Integer peekHeight, Integer maxHeight, Float halfExpandedRatio, Integer expandedOffset) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        bottomSheetBehavior.setSkipCollapsed(false);
        // fitToContents false enables the half-expanded state, which is what gives
        // halfExpandedRatio and expandedOffset their effect.
        bottomSheetBehavior.setFitToContents(false);
        if (state != null) {
            bottomSheetBehavior.setState(state.intValue());
        }
        if (peekHeight != null) {
            bottomSheetBehavior.setPeekHeight(peekHeight.intValue());
        }
        if (halfExpandedRatio != null) {
            // The behavior rejects a ratio that is not strictly between 0 and 1 with
            // IllegalArgumentException.
            bottomSheetBehavior.setHalfExpandedRatio(halfExpandedRatio.floatValue());
        }
        if (expandedOffset != null) {
            bottomSheetBehavior.setExpandedOffset(expandedOffset.intValue());
        }
        if (maxHeight != null) {
            bottomSheetBehavior.setMaxHeight(maxHeight.intValue());
        }
        return bottomSheetBehavior;
    }

    /**
     * Bits 1, 2, 4, 8 and 0x10 of mask reset state, peekHeight, maxHeight, halfExpandedRatio and
     * expandedOffset to null in that order.
     */
    public static BottomSheetBehavior presentCustom$default(BottomSheetBehavior bottomSheetBehavior, Integer state, Integer peekHeight, Integer maxHeight, Float halfExpandedRatio, Integer expandedOffset, int mask, Object marker) {
        // Example: mask 0x18 keeps state, peekHeight and maxHeight and drops only the ratio and
        // the offset.
        if ((mask & 1) != 0) {
            state = null;
        }
        if ((mask & 2) != 0) {
            peekHeight = null;
        }
        if ((mask & 4) != 0) {
            maxHeight = null;
        }
        if ((mask & 8) != 0) {
            halfExpandedRatio = null;
        }
        if ((mask & 0x10) != 0) {
            expandedOffset = null;
        }
        return presentCustom(bottomSheetBehavior, state, peekHeight, maxHeight, halfExpandedRatio, expandedOffset);
    }

    /**
     * The only preset that passes true to setSkipCollapsed; setState is called with STATE_EXPANDED
     * only when expand is true.
     */
    public static final BottomSheetBehavior presentExpanded(BottomSheetBehavior bottomSheetBehavior, Integer maxHeight, boolean expand) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        // With skipCollapsed true, the sheet bypasses the collapsed state when it is hidden after
        // being expanded.
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setFitToContents(true);
        // When expand is false, the sheet's current state is left as it is.
        if (expand) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        if (maxHeight != null) {
            bottomSheetBehavior.setMaxHeight(maxHeight.intValue());
        }
        return bottomSheetBehavior;
    }

    public static BottomSheetBehavior presentExpanded$default(BottomSheetBehavior bottomSheetBehavior, Integer maxHeight, boolean expand, int mask, Object marker) {
        // Example: mask 3 becomes presentExpanded(b, null, true), which expands the sheet and
        // leaves its max height unchanged.
        if ((mask & 1) != 0) {
            maxHeight = null;
        }
        // When bit 2 is set, expand defaults to true, not false.
        if ((mask & 2) != 0) {
            expand = true;
        }
        return presentExpanded(bottomSheetBehavior, maxHeight, expand);
    }

    /**
     * Sets only maxHeight and expandedOffset, each only when non-null, and leaves the state, the
     * peek height and both flags unchanged.
     */
    public static final BottomSheetBehavior setPeekAndMaxHeight(BottomSheetBehavior bottomSheetBehavior, Integer maxHeight, Integer expandedOffset) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        if (maxHeight != null) {
            bottomSheetBehavior.setMaxHeight(maxHeight.intValue());
        }
        if (expandedOffset != null) {
            bottomSheetBehavior.setExpandedOffset(expandedOffset.intValue());
        }
        return bottomSheetBehavior;
    }

    /**
     * Bits 1 and 2 of mask reset maxHeight and expandedOffset to null, so mask 3 makes the call
     * change nothing.
     */
    public static BottomSheetBehavior setPeekAndMaxHeight$default(BottomSheetBehavior bottomSheetBehavior, Integer maxHeight, Integer expandedOffset, int mask, Object marker) {
        if ((mask & 1) != 0) {
            maxHeight = null;
        }
        if ((mask & 2) != 0) {
            expandedOffset = null;
        }
        return setPeekAndMaxHeight(bottomSheetBehavior, maxHeight, expandedOffset);
    }

    public static final int getCurrentState(BottomSheetBehavior bottomSheetBehavior) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        // Returns the raw int constant of the behavior, such as
        // BottomSheetBehavior.STATE_EXPANDED.
        return bottomSheetBehavior.getState();
    }
}
