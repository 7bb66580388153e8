/*
 * Predicates on a Screen describe its form-sheet presentation, and a layout check applies to any
 * View.
 */
package ui.screens;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import com.swmansion.rnscreens.Screen;

public abstract class ScreenUtilsKt {
    public static final boolean isFormSheet(Screen screen) {
        Intrinsics.checkNotNullParameter(screen, "<this>");
        return screen.getStackPresentation() == Screen.StackPresentation.FORM_SHEET;
    }

    public static final boolean isFormSheetWithoutTopOverflow(Screen screen) {
        Intrinsics.checkNotNullParameter(screen, "<this>");
        // True only for a form sheet whose sheetShouldOverflowTopInset is false. Any other
        // presentation gives false, whatever the flag says.
        return !screen.getSheetShouldOverflowTopInset() && isFormSheet(screen);
    }

    public static final boolean isFormSheetWithFixedDetent(Screen screen) {
        Intrinsics.checkNotNullParameter(screen, "<this>");
        // Checks the presentation directly, then also requires the two values read from the sheet
        // detents to equal 1 and -1.0.
        return screen.getStackPresentation() == Screen.StackPresentation.FORM_SHEET && screen.getSheetDetents().d() == 1 && screen.getSheetDetents().l() == -1.0d;
    }

    public static final boolean isLaidOut(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        // A view counts as laid out once it has been through layout or already has a nonzero width
        // or height. For example, a view measuring 0 by 120 counts.
        return view.isLaidOut() || view.getHeight() > 0 || view.getWidth() > 0;
    }
}
