/*
 * Checks the ExpoAppDeviceIdentity module's distribution and installer properties against package
 * metadata and install-source info. It also checks its getOaid promise, which reads
 * Settings.Global "oaid" through main-looper work. The promise must settle with null for a blank
 * value, "UnKnown", a value removed mid-read, a five-second timeout, or a missing React context.
 */
package expo.deviceidentity

import android.os.Looper
import android.os.Message
import android.provider.Settings
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import testsupport.host
import testsupport.module

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val m = module("ExpoAppDeviceIdentity")
  private val pm = shadowOf(app.packageManager)
  private val looper = shadowOf(Looper.getMainLooper())
  private fun oaid(v: String?) = Settings.Global.putString(app.contentResolver, "oaid", v)
  /**
   * Idles the main looper so the read completes, and requires the promise to have settled.
   */
  private fun get() = m.callAsync("getOaid").also { looper.idle(); assertTrue(it.isSettled) }.value

  @Test fun distribution() {
    assertEquals("apk", m.property("distribution"))
    pm.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.remove("com.valratra.DISTRIBUTION")
    assertNull(m.property("distribution"))
  }

  @Test fun installer() {
    assertNull(m.property("installerPackageName"))
    // The second package name, the installing one, is what the property reports.
    pm.setInstallSourceInfo(app.packageName, "com.a", "com.b")
    assertEquals("com.b", m.property("installerPackageName"))
  }

  @Test fun oaid() {
    assertNull(get())
    oaid("abc")
    assertEquals("abc", get())
    // Lets delayed main-looper work from the earlier calls run before the next cases.
    looper.idleFor(Duration.ofSeconds(6))
    for (v in listOf(" ", "UnKnown")) { oaid(v); assertNull(get()) }
    oaid("abc")
    // Runs after the module's check and before the library's read.
    val p = m.callAsync("getOaid").also { looper.post({ oaid(null) }, 0) }
    looper.idle()
    assertNull(p.value); assertTrue(p.isSettled)
    oaid("abc")
    // Drops the callback of the message at the head of the main queue, so the read never answers;
    // only the timeout settles q, still pending at 4999 ms and null at 5000 ms.
    val q = m.callAsync("getOaid").also { looper.post({ getField<Message>(Looper.getMainLooper().queue, "mMessages").let { it.target.removeCallbacks(it.callback) } }, 0) }
    looper.idleFor(Duration.ofMillis(4999))
    assertFalse(q.isSettled)
    looper.idleFor(Duration.ofMillis(1))
    assertTrue(q.isSettled); assertNull(q.value)
    // With the React context cleared, getOaid must settle null.
    AppContext::class.java.getDeclaredField("reactContext").apply { isAccessible = true }.set(host().appContext, null)
    assertNull(get())
  }
}
