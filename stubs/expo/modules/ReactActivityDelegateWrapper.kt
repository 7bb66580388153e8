// Stand-in for Expo's ReactActivityDelegateWrapper: wraps React Native's delegate and gives each
// Expo package's activity listeners the activity's lifecycle.
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class ReactActivityDelegateWrapper(
  private val activity: Activity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  /** Created when the activity is created, so each listener gets an attached activity context. */
  var lifecycleListeners: List<ReactActivityLifecycleListener> = emptyList()
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    lifecycleListeners = ExpoModulesPackage.packageList().flatMap { it.createReactActivityLifecycleListeners(activity) }
    delegate.onCreate(savedInstanceState)
    lifecycleListeners.forEach { it.onCreate(activity, savedInstanceState) }
  }

  override fun onResume() {
    delegate.onResume()
    lifecycleListeners.forEach { it.onResume(activity) }
  }

  override fun onPause() {
    lifecycleListeners.forEach { it.onPause(activity) }
    delegate.onPause()
  }

  override fun onDestroy() {
    lifecycleListeners.forEach { it.onDestroy(activity) }
    delegate.onDestroy()
  }

  override fun onNewIntent(intent: Intent): Boolean {
    val handled = lifecycleListeners.map { it.onNewIntent(intent) }.any { it }
    return delegate.onNewIntent(intent) || handled
  }

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
