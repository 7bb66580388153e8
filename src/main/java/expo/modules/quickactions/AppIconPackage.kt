package expo.modules.quickactions

import android.content.Context
import bb.g_2
import support.AppIconLifecycleListener

class AppIconPackage : g_2 {
    /**
     * Returns a new listener per call; the activity context is not passed on.
     */
    override fun b(activityContext: Context) = listOf(AppIconLifecycleListener())
}
