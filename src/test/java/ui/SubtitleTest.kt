package ui

import android.graphics.Canvas
import android.graphics.Color.WHITE
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.subtitle.LiveSubtitleView
import ui.subtitle.SubtitleSegment as Seg

/** Legacy graphics (the only mode on Linux Arm) measures 1 px a char but never breaks text; this breaks it alike. */
class P(o: Paint) : Paint(o) {
  init { textSize = o.textSize }
  override fun breakText(t: CharSequence, s: Int, e: Int, f: Boolean, w: Float, m: FloatArray?) = minOf(e - s, w.toInt())
}

@RunWith(RobolectricTestRunner::class)
class SubtitleTest {
  class Rec : Canvas() {
    val t = mutableListOf<Triple<String, Int, Float>>()
    override fun drawText(s: String, x: Float, y: Float, p: Paint) { t += Triple(s, p.color, y) }
  }

  @Test fun subtitles() {
    val v = LiveSubtitleView(RuntimeEnvironment.getApplication())
    for (n in listOf("textPaint", "accentTextPaint"))
      LiveSubtitleView::class.java.getDeclaredField(n).run { isAccessible = true; set(v, P(get(v) as Paint)) }
    v.setSubtitles(" six seven ", "seis", listOf(Seg("one two three", "uno dos"), Seg(" ", null), Seg(" four five ", " ")))
    fun draw(h: Int) = Rec().also { v.layout(0, 0, 30, h); v.draw(it) }.t
    val t = draw(400)
    assertEquals(listOf("LIVE" to WHITE, "ValraTra" to WHITE), t.take(2).map { it.first to it.second })
    val b = t.drop(2)
    val cyan = 0xff00d4ff.toInt()
    fun text(c: Int) = b.filter { it.second == c }.joinToString("") { it.first }
    assertEquals("one two three four five six seven", text(WHITE))
    assertEquals("uno dos seis", text(cyan))
    assertEquals(List(4) { WHITE } + List(2) { cyan }, b.map { it.second })
    val p = Paint().apply { textSize = 14f }
    b.forEach { assert(p.measureText(it.first) <= 10f) }
    assertEquals(listOf(314f, 330f, 346f, 362f, 381f, 396f), b.map { it.third })
    val s = draw(110)
    assertEquals(b.takeLast(4).map { it.first }, s.drop(2).map { it.first })
    assertEquals(106f, s.last().third)
  }
}
