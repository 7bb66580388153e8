/*
 * Makes Expo attach a QuickActionsLifecycleListener, built with the activity context, to the React
 * activity's lifecycle.
 */
package expo.modules.quickactions

import android.content.Context
import expo.modules.core.interfaces.Package

class QuickActionsPackage : Package {
    override fun createReactActivityLifecycleListeners(activityContext: Context) = listOf(QuickActionsLifecycleListener(activityContext))
}
