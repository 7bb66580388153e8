// Stand-in for Expo's Package: gives the host listeners for the application's and activity's lifecycle.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createApplicationLifecycleListeners(context: Context?): List<ApplicationLifecycleListener> = emptyList()

  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> = emptyList()
}
