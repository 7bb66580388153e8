/*
 * Makes the Expo module system attach an AppIconLifecycleListener to the React activity's
 * lifecycle.
 */
package expo.modules.quickactions

import android.content.Context
import expo.modules.core.interfaces.Package
import support.AppIconLifecycleListener

class AppIconPackage : Package {
    override fun createReactActivityLifecycleListeners(activityContext: Context) = listOf(AppIconLifecycleListener())
}
