/*
 * Exposes a native module named "ExpoAppDeviceIdentity" with two read-only properties read from
 * the package manager and one async function that fetches an identifier. The async function posts
 * two runnables to the main looper, a five-second timeout and a fetch step, and both share one
 * AtomicBoolean and promise. The first to finish wins: the timeout, an early exit in the fetch
 * step, or the callback's result or error. resolveOnce's compareAndSet turns every later attempt
 * into a no-op and removes the pending timeout.
 */
package expo.deviceidentity

import A6.l_2
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean
import z6.a_2
import z6.e_2

class DeviceIdentityModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("ExpoAppDeviceIdentity")

    Property("distribution") {
      try {
        // Before the React context exists, the property reads as null instead of throwing.
        val context = appContext.reactContext ?: return@Property null
        val pm = context.packageManager
        val appInfo = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // Yields null when the app has no meta-data bundle or the key is absent. A failed lookup
        // is caught below and also gives null.
        appInfo.metaData?.getString("com.valratra.DISTRIBUTION")
      } catch (e: Exception) {
        null
      }
    }

    Property("installerPackageName") {
      try {
        val context = appContext.reactContext ?: return@Property null
        val pm = context.packageManager
        // getInstallSourceInfo exists from API 30 (R), so older releases fall back to the
        // deprecated lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
          @Suppress("DEPRECATION")
          pm.getInstallerPackageName(context.packageName)
        }
      } catch (e: Exception) {
        null
      }
    }

    AsyncFunction("getOaid") { promise: Promise ->
      val isResolved = AtomicBoolean(false)
      val handler = Handler(Looper.getMainLooper())

      // Resolves with null if no identifier arrives within five seconds.
      val timeout = TimeoutRunnable(isResolved, promise)
      handler.postDelayed(timeout, 5000)

      // Posted after the timeout is scheduled, so resolveOnce always has a queued timeout runnable
      // to cancel.
      handler.post(OaidFetchRunnable(this@DeviceIdentityModule, isResolved, handler, timeout, promise))
    }
  }

  private class TimeoutRunnable(
    private val isResolved: AtomicBoolean,
    private val promise: Promise,
  ) : Runnable {
    override fun run() {
      // If the fetch already resolved, compareAndSet fails and nothing is sent twice.
      if (isResolved.compareAndSet(false, true)) {
        promise.resolve(null)
      }
    }
  }

  private class OaidFetchRunnable(
    private val module: DeviceIdentityModule,
    private val isResolved: AtomicBoolean,
    private val handler: Handler,
    private val timeout: Runnable,
    private val promise: Promise,
  ) : Runnable {

    private class OaidFetchCallback(
      private val isResolved: AtomicBoolean,
      private val handler: Handler,
      private val timeout: Runnable,
      private val promise: Promise,
    ) : a_2 {
      override fun a(result: String) {
        resolveOnce(isResolved, handler, timeout, promise, result)
      }

      /**
       * Errors resolve with null, so this path never rejects the promise.
       */
      override fun b(error: Exception) {
        resolveOnce(isResolved, handler, timeout, promise, null)
      }
    }

    override fun run() {
      try {
        val context = module.appContext.reactContext
        if (context == null) {
          resolveOnce(isResolved, handler, timeout, promise, null)
          return
        }

        // When this combined condition holds, the fetch is skipped and the promise resolves with
        // null at once.
        if ((e_2.v() || e_2.c() || e_2.n()) && e_2.o()) {
          resolveOnce(isResolved, handler, timeout, promise, null)
          return
        }

        val helper = l_2.b(context)
        if (!helper.a()) {
          resolveOnce(isResolved, handler, timeout, promise, null)
          return
        }

        // The result can arrive after the timeout has fired; the shared flag then makes
        // resolveOnce ignore it.
        helper.b(OaidFetchCallback(isResolved, handler, timeout, promise))
      } catch (e: Exception) {
        resolveOnce(isResolved, handler, timeout, promise, null)
      }
    }
  }

  companion object {
    // Resolves the promise only once; blank or "unknown" results become null.
    private fun resolveOnce(
      isResolved: AtomicBoolean,
      handler: Handler,
      runnable: Runnable,
      promise: Promise,
      result: String?,
    ) {
      if (isResolved.compareAndSet(false, true)) {
        handler.removeCallbacks(runnable)
        // Example: "  " or "UNKNOWN" resolve with null, while "abc-123" resolves unchanged.
        promise.resolve(result?.takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) })
      }
    }
  }
}
