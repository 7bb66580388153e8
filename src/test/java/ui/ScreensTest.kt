package ui

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.uimanager.PointerEvents.AUTO
import com.facebook.react.uimanager.PointerEvents.NONE
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.swmansion.rnscreens.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.screens.*
import ui.screens.BottomSheetBehaviorKt as K

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
  val ctx = RuntimeEnvironment.getApplication()
  fun BottomSheetBehavior<*>.s() =
    listOf(state, skipCollapsed, isFitToContents, peekHeight, maxHeight, halfExpandedRatio, expandedOffset)

  @Test fun sheet() {
    val b = BottomSheetBehavior<View>()
    K.presentHalf(b, 3, 100, 500)
    assertEquals(listOf(3, false, true, 100, 500, 0.5f, 0), b.s())
    K.`presentHalf$default`(b, 4, 1, 2, 6, null)
    assertEquals(listOf(4, false, true, 100, 500, 0.5f, 0), b.s())
    K.presentExpanded(b, 300, false)
    assertEquals(listOf(4, true, true, 100, 300, 0.5f, 0), b.s())
    K.`presentExpanded$default`(b, 9, false, 3, null)
    assertEquals(listOf(3, true, true, 100, 300, 0.5f, 0), b.s())
    K.presentCustom(b, 6, 50, 400, 0.3f, 20)
    assertEquals(listOf(6, false, false, 50, 400, 0.3f, 20), b.s())
    K.`presentCustom$default`(b, 4, 1, 1, 0.9f, 1, 0x1e, null)
    assertEquals(listOf(4, false, false, 50, 400, 0.3f, 20), b.s())
    K.setPeekAndMaxHeight(b, 700, 40)
    K.`setPeekAndMaxHeight$default`(b, 1, 1, 3, null)
    assertEquals(listOf(4, false, false, 50, 700, 0.3f, 40), b.s())
    assertEquals(4, K.getCurrentState(b))
  }

  @Test fun pointerEvents() {
    val d = DimmingView(ctx)
    val p = DimmingPointerEventsProvider(d)
    val g = DelegatingPointerEventsProvider(null)
    assertEquals(listOf(NONE, NONE), listOf(p.pointerEvents, g.pointerEvents))
    d.blockGestures = true
    g.setDelegate(p)
    assertEquals(listOf(AUTO, AUTO), listOf(p.pointerEvents, g.pointerEvents))
  }

  @Test fun insets() {
    val i = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
    val got = mutableListOf<WindowInsetsCompat>()
    val d = InsetsDispatcher()
    repeat(2) { d.addListener(OnApplyWindowInsetsListener { _, x -> got += x; WindowInsetsCompat.CONSUMED }) }
    assertSame(i, d.onApplyWindowInsets(View(ctx), i))
    assertEquals(listOf(i, i), got)
  }

  class S : Screen(RuntimeEnvironment.getApplication()) {
    var log = ""
    override fun A() { log += "A" }
    override fun F() { log += "F" }
  }

  @Test fun gate() {
    for (first in listOf(true, false)) {
      val s = S()
      val g = ScreenTransitionGate()
      if (first) g.onDismissed(s) else g.onAppeared(s)
      assertEquals("", s.log)
      if (first) g.onAppeared(s) else g.onDismissed(s)
      assertEquals("AF", s.log)
      g.onAppeared(s); g.onDismissed(s)
      assertEquals("AFAFAF", s.log)
    }
  }

  @Test fun screenUtils() {
    val s = Screen(ctx)
    fun c() = listOf(ScreenUtilsKt.isFormSheet(s), ScreenUtilsKt.isFormSheetWithoutTopOverflow(s),
      ScreenUtilsKt.isFormSheetWithFixedDetent(s))
    s.setSheetDetents(listOf(-1.0))
    assertEquals(listOf(false, false, false), c())
    s.stackPresentation = Screen.StackPresentation.FORM_SHEET
    assertEquals(listOf(true, true, true), c())
    s.sheetShouldOverflowTopInset = true
    s.setSheetDetents(listOf(0.5))
    assertEquals(listOf(true, false, false), c())
    s.setSheetDetents(listOf(-1.0, 0.5))
    assertEquals(false, ScreenUtilsKt.isFormSheetWithFixedDetent(s))
    val v = View(ctx)
    assertEquals(false, ScreenUtilsKt.isLaidOut(v))
    v.right = 5
    assertEquals(true, ScreenUtilsKt.isLaidOut(v))
  }
}
