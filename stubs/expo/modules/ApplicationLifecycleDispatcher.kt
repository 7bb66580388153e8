// Stand-in for Expo's ApplicationLifecycleDispatcher: tells each Expo package's application
// listeners of the application's lifecycle.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import expo.modules.core.interfaces.ApplicationLifecycleListener

object ApplicationLifecycleDispatcher {
  /** The listeners the last application's start created and ran. */
  var listeners: List<ApplicationLifecycleListener> = emptyList()
    private set

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    listeners = ExpoModulesPackage.packageList().flatMap { it.createApplicationLifecycleListeners(application) }
    listeners.forEach { it.onCreate(application) }
  }

  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners.forEach { it.onConfigurationChanged(newConfig) }
  }
}
