package app.alipay

import Kd.B_2
import Kd.t_2

import Ld.L_2

import Nb.u_2

import Wb.f_2
import Wb.g_2

import Zb.c_2
import Zb.e_2

import Zd.D_2

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import ic.I_2
import ic.T_2
import ic.b_2

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import com.alipay.sdk.app.PayTask

import uf.q_2

class AlipayModule : c_2() {
  // Identifies this module instance as the owner of a pending payment.
  private val lock = Any()

  override fun p(): e_2 {
    val sectionName = javaClass.toString() + ".ModuleDefinition"
    Q2.a_2.b("[ExpoModulesCore] $sectionName")
    try {
      val builder = Zb.d_2(this)
      builder.x("ValratraAlipay")
      val isSupported = ac.c_2("isSupported")
      isSupported.b(TrueSupplier())
      builder.q().put("isSupported", isSupported)

      val converters: T_2 = builder.r()
      var orderType = ic.d_2.a.a().get(Pair(D_2.b(String::class.java), false)) as b_2?
      if (orderType == null) {
        orderType = b_2(I_2(D_2.b(String::class.java), false, StringTypeProvider), converters)
      }

      // Refuses with 6004 when there is no activity, the order is empty, or the app
      // was installed from Google Play.
      val payFunction: g_2 =
          f_2("pay", arrayOf(orderType)) { args: Array<Any?>, promise: u_2 ->
            val order = args[0] as String
            val activity: Activity? = b().a()
            val context: Context? = b().B()
            // With no context, or an unknown installer, this is null and the payment is allowed.
            val installerPackageName =
                context?.packageManager?.getInstallerPackageName(context.packageName)
            if (activity != null &&
                installerPackageName != "com.android.vending" &&
                order.isNotEmpty()) {
              PaymentGuard.start(lock, promise, PayTaskInvoker(activity, order))
            } else {
              promise.f(L_2.f(t_2.a("resultStatus", 6004)))
            }
            B_2.a
          }
      builder.p().put("pay", payFunction)
      payFunction.n(Wb.m_2.MAIN)

      val listeners = builder.B()
      val moduleDestroy = Ub.f_2.MODULE_DESTROY
      listeners.put(
          moduleDestroy,
          Ub.a_2(
              moduleDestroy,
              object : Yd.a_2 {
                override fun invoke(): Any {
                  PaymentGuard.cancel(lock)
                  return B_2.a
                }
              }))
      return builder.z()
    } finally {
      Q2.a_2.d()
    }
  }

  // Allows one payment at a time. PayTask runs on a background thread; the promise is
  // resolved on the main thread with the Alipay result, or with 6004 after a 120 s timeout
  // or when the owning module is destroyed. After a timeout or cancellation every further
  // payment is refused with 6004.
  private object PaymentGuard {
    private var pendingPromise: u_2? = null
    private var pendingOwner: Any? = null
    private var pendingToken: Any? = null
    private var timedOut: Boolean = false
    private val inFlight = AtomicBoolean(false)

    /**
     * payV2 blocks until the user finishes, so it runs here and never on the main thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun finish(resultCode: Int) {
      val promise = pendingPromise
      pendingPromise = null
      pendingOwner = null
      pendingToken = null
      // State is cleared before the promise is settled, so the guard is free again even if
      // settling throws.
      inFlight.set(false)
      promise?.f(L_2.f(t_2.a("resultStatus", resultCode)))
    }

    @Synchronized fun cancel(owner: Any) {
      // Only the module instance that started the payment can cancel it, so destroying another
      // instance leaves it running.
      if (pendingOwner != owner) return
      pendingPromise ?: return
      timedOut = true
      finish(6004)
    }

    @Synchronized fun start(owner: Any, promise: u_2, invoke: Yd.a_2) {
      if (timedOut || !inFlight.compareAndSet(false, true)) {
        promise.f(L_2.f(t_2.a("resultStatus", 6004)))
        return
      }
      // Each call gets a fresh token, which later timeout and result callbacks compare against.
      val token = Any()
      pendingToken = token
      pendingOwner = owner
      pendingPromise = promise
      // This callback is never removed. When it fires after a normal result, the cleared token
      // makes onTimeout ignore it.
      mainHandler.postDelayed({ onTimeout(token) }, 120_000L)
      executor.execute { runInBackground(invoke, token) }
    }

    private fun runInBackground(invoke: Yd.a_2, token: Any) {
      val result = try {
        (invoke.invoke() as Number).toInt()
      } catch (ignored: Exception) {
        6004
      }
      // Results are posted to the main thread, so deliverResult, onTimeout and cancel all settle
      // the promise there.
      mainHandler.post { deliverResult(token, result) }
    }

    // The token ties a result to the call that produced it, so a late result never settles a newer call.
    @Synchronized private fun deliverResult(token: Any, resultCode: Int) {
      // After a timeout or cancellation a late PayTask result is dropped here, and the promise was
      // already settled with 6004.
      if (pendingToken != token || timedOut) return
      finish(resultCode)
    }

    @Synchronized private fun onTimeout(token: Any) {
      if (pendingToken != token || pendingPromise == null) return
      timedOut = true
      finish(6004)
    }
  }

  // Runs the Alipay payment and returns its resultStatus as a number, or 6004 if missing or not numeric.
  private class PayTaskInvoker(
      private val activity: Activity,
      private val order: String,
  ) : Yd.a_2 {
    override fun invoke(): Int {
      val status = PayTask(activity).payV2(order, true).get("resultStatus") as String?
      return status?.let { q_2.p(it) } ?: 6004
    }
  }

  object StringTypeProvider : Yd.a_2 {
    override fun invoke(): ge.o_2 = D_2.n(String::class.java)
  }

  class TrueSupplier : Yd.a_2 {
    override fun invoke(): Any = true
  }
}
