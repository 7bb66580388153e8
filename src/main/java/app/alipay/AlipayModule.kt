package app.alipay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.alipay.sdk.app.PayTask

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AlipayModule : Module() {
  // Identifies this module instance as the owner of a pending payment.
  private val owner = Any()

  override fun definition() = ModuleDefinition {
    Name("ValratraAlipay")
    Property("isSupported") { true }

    // Refuses with 6004 when there is no activity, the order is empty, or the app
    // was installed from Google Play.
    AsyncFunction("pay") { order: String, promise: Promise ->
      val activity: Activity? = appContext.currentActivity
      val context: Context? = appContext.reactContext
      // With no context, or an unknown installer, this is null and the payment is allowed.
      val installerPackageName =
          context?.packageManager?.getInstallerPackageName(context.packageName)
      if (activity != null &&
          installerPackageName != "com.android.vending" &&
          order.isNotEmpty()) {
        PaymentGuard.start(owner, promise, PayTaskInvoker(activity, order))
      } else {
        promise.resolve(mapOf("resultStatus" to 6004))
      }
      Unit
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      PaymentGuard.cancel(owner)
    }
  }

  // Allows one payment at a time. PayTask runs on a background thread; the promise is
  // resolved on the main thread with the Alipay result, or with 6004 after a 120 s timeout
  // or when the owning module is destroyed. After a timeout or cancellation every further
  // payment is refused with 6004.
  private object PaymentGuard {
    private var pendingPromise: Promise? = null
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
      promise?.resolve(mapOf("resultStatus" to resultCode))
    }

    @Synchronized fun cancel(owner: Any) {
      // Only the module instance that started the payment can cancel it, so destroying another
      // instance leaves it running.
      if (pendingOwner != owner) return
      pendingPromise ?: return
      timedOut = true
      finish(6004)
    }

    @Synchronized fun start(owner: Any, promise: Promise, invoke: () -> Any) {
      if (timedOut || !inFlight.compareAndSet(false, true)) {
        promise.resolve(mapOf("resultStatus" to 6004))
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

    private fun runInBackground(invoke: () -> Any, token: Any) {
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
  ) : () -> Any {
    override fun invoke(): Int {
      val status = PayTask(activity).payV2(order, true).get("resultStatus") as String?
      return status?.toIntOrNull() ?: 6004
    }
  }
}
