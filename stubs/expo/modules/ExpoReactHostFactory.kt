// Stand-in for Expo's ExpoReactHostFactory and the host it makes. The host creates each module once
// when it starts, gives it its AppContext, builds its definition, and takes JavaScript's calls by
// module Name (see ModuleHolder).
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}

class ExpoReactHost(private val context: Context, private val packages: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context)
  private var holders: Map<String, ModuleHolder>? = null

  /** The started host's modules by Name. */
  val modules: Map<String, ModuleHolder>
    get() = checkNotNull(holders) { "The host has not started" }

  @Synchronized
  override fun start() {
    if (holders != null) return
    holders = packages.flatMap { it.createNativeModules(context) }
      .filterIsInstance<Module>()
      .map { ModuleHolder(it, appContext) }
      .associateBy { it.name }
  }

  override fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    holders?.values?.forEach { it.definition.onActivityEntersForeground?.invoke() }
  }

  override fun onHostPause(activity: Activity) {}

  override fun onHostDestroy(activity: Activity) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  override fun onNewIntent(intent: Intent) {
    holders?.values?.forEach { it.definition.onNewIntent?.invoke(intent) }
  }

  /** The host's teardown: each module's OnDestroy runs. */
  @Synchronized
  override fun destroy() {
    holders?.values?.forEach { it.definition.onDestroy?.invoke() }
    holders = null
  }
}
