package expo.modules.quickactions

import android.content.Context
import bb.g_2

class QuickActionsPackage : g_2 {
    /**
     * Returns a new listener per call, bound to the given activity context.
     */
    override fun b(activityContext: Context) = listOf(QuickActionsLifecycleListener(activityContext))
}
