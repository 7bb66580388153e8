package ui.screens;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public abstract class BottomSheetBehaviorKt {
    /**
     * Each null argument leaves its corresponding setting unchanged; only the two boolean calls
     * always run.
     */
    public static final BottomSheetBehavior presentHalf(BottomSheetBehavior bottomSheetBehavior, Integer num, Integer num2, Integer num3) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        bottomSheetBehavior.setSkipCollapsed(false);
        bottomSheetBehavior.setFitToContents(true);
        if (num != null) {
            bottomSheetBehavior.setState(num.intValue());
        }
        if (num2 != null) {
            bottomSheetBehavior.setPeekHeight(num2.intValue());
        }
        if (num3 != null) {
            bottomSheetBehavior.setMaxHeight(num3.intValue());
        }
        return bottomSheetBehavior;
    }

    /**
     * Bits 1, 2 and 4 of mask reset the first, second and third optional arguments to null.
     */
    public static BottomSheetBehavior presentHalf$default(BottomSheetBehavior bottomSheetBehavior, Integer num, Integer num2, Integer num3, int mask, Object marker) {
        if ((mask & 1) != 0) {
            num = null;
        }
        if ((mask & 2) != 0) {
            num2 = null;
        }
        if ((mask & 4) != 0) {
            num3 = null;
        }
        return presentHalf(bottomSheetBehavior, num, num2, num3);
    }

    /**
     * Same as presentHalf but passes false to setFitToContents and may also call
     * setHalfExpandedRatio and setExpandedOffset; setMaxHeight is applied last.
     */
    public static final BottomSheetBehavior presentCustom(BottomSheetBehavior bottomSheetBehavior, Integer num, Integer num2, Integer num3, Float f, Integer num4) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        bottomSheetBehavior.setSkipCollapsed(false);
        bottomSheetBehavior.setFitToContents(false);
        if (num != null) {
            bottomSheetBehavior.setState(num.intValue());
        }
        if (num2 != null) {
            bottomSheetBehavior.setPeekHeight(num2.intValue());
        }
        if (f != null) {
            bottomSheetBehavior.setHalfExpandedRatio(f.floatValue());
        }
        if (num4 != null) {
            bottomSheetBehavior.setExpandedOffset(num4.intValue());
        }
        if (num3 != null) {
            bottomSheetBehavior.setMaxHeight(num3.intValue());
        }
        return bottomSheetBehavior;
    }

    /**
     * Bits 1, 2, 4, 8 and 0x10 of mask reset num, num2, num3, f and num4 to null in that order.
     */
    public static BottomSheetBehavior presentCustom$default(BottomSheetBehavior bottomSheetBehavior, Integer num, Integer num2, Integer num3, Float f, Integer num4, int mask, Object marker) {
        if ((mask & 1) != 0) {
            num = null;
        }
        if ((mask & 2) != 0) {
            num2 = null;
        }
        if ((mask & 4) != 0) {
            num3 = null;
        }
        if ((mask & 8) != 0) {
            f = null;
        }
        if ((mask & 0x10) != 0) {
            num4 = null;
        }
        return presentCustom(bottomSheetBehavior, num, num2, num3, f, num4);
    }

    /**
     * The only preset that passes true to setSkipCollapsed; setState is called with 3 only when z
     * is true.
     */
    public static final BottomSheetBehavior presentExpanded(BottomSheetBehavior bottomSheetBehavior, Integer num, boolean z) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setFitToContents(true);
        if (z) {
            bottomSheetBehavior.setState(3);
        }
        if (num != null) {
            bottomSheetBehavior.setMaxHeight(num.intValue());
        }
        return bottomSheetBehavior;
    }

    public static BottomSheetBehavior presentExpanded$default(BottomSheetBehavior bottomSheetBehavior, Integer num, boolean z, int mask, Object marker) {
        if ((mask & 1) != 0) {
            num = null;
        }
        // When bit 2 is set, z defaults to true, not false.
        if ((mask & 2) != 0) {
            z = true;
        }
        return presentExpanded(bottomSheetBehavior, num, z);
    }

    /**
     * Null arguments leave the existing values untouched.
     */
    public static final BottomSheetBehavior setPeekAndMaxHeight(BottomSheetBehavior bottomSheetBehavior, Integer num, Integer num2) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        if (num != null) {
            bottomSheetBehavior.setMaxHeight(num.intValue());
        }
        if (num2 != null) {
            bottomSheetBehavior.setExpandedOffset(num2.intValue());
        }
        return bottomSheetBehavior;
    }

    public static BottomSheetBehavior setPeekAndMaxHeight$default(BottomSheetBehavior bottomSheetBehavior, Integer num, Integer num2, int mask, Object marker) {
        if ((mask & 1) != 0) {
            num = null;
        }
        if ((mask & 2) != 0) {
            num2 = null;
        }
        return setPeekAndMaxHeight(bottomSheetBehavior, num, num2);
    }

    public static final int getCurrentState(BottomSheetBehavior bottomSheetBehavior) {
        Intrinsics.checkNotNullParameter(bottomSheetBehavior, "<this>");
        return bottomSheetBehavior.getState();
    }
}
