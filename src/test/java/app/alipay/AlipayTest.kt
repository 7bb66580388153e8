package app.alipay

import android.app.Activity
import android.os.Looper.getMainLooper
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHolder
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.host
import testsupport.idleMain
import testsupport.module
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class AlipayTest {
  private val m = module("ValratraAlipay")
  private val busy = CountDownLatch(1)

  private fun guard(f: String) =
    Class.forName("app.alipay.AlipayModule\$PaymentGuard").getDeclaredField(f).apply { isAccessible = true }

  // PaymentGuard is static and a timeout or cancel refuses later payments for the JVM's life.
  @Before fun reset() {
    guard("timedOut").setBoolean(null, false)
    (guard("inFlight").get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
  }
  @After fun free() = busy.countDown()

  private fun resume() = host().onHostResume(Robolectric.buildActivity(Activity::class.java).get())
  private fun pay(o: String = "o") = m.callAsync("pay", o)
  private fun status(p: HostPromise): Any? {
    val end = System.currentTimeMillis() + 5000
    while (!p.isSettled) { check(System.currentTimeMillis() < end); idleMain(); Thread.sleep(5) }
    return (p.value as Map<*, *>)["resultStatus"]
  }
  // Holds the background executor so the payment stays pending.
  private fun payHeld(): HostPromise {
    resume()
    (guard("executor").get(null) as ExecutorService).execute { busy.await() }
    return pay().also { idleMain(); assertFalse(it.isSettled) }
  }

  @Test fun supported() = assertEquals(true, m.property("isSupported"))

  @Test fun refused() {
    assertEquals(6004, status(pay()))
    resume()
    assertEquals(6004, status(pay("")))
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
    assertEquals(6004, status(pay()))
  }

  @Test fun pays() {
    resume()
    val a = pay()
    assertEquals(6004, status(pay()))
    assertEquals(6001, status(a))
    assertEquals(6001, status(pay()))
  }

  @Test fun timeout() {
    val p = payHeld()
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119))
    assertFalse(p.isSettled)
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(6004, status(p))
    busy.countDown()
    assertEquals(6004, status(pay()))
  }

  @Test fun destroy() {
    val p = payHeld()
    ModuleHolder(AlipayModule(), host().appContext).definition.onDestroy!!()
    idleMain()
    assertFalse(p.isSettled)
    host().destroy()
    assertEquals(6004, status(p))
  }
}
