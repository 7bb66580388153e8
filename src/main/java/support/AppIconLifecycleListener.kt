package support

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Applies a pending app icon (a launcher activity-alias) when the activity pauses, so switching
 * the enabled alias does not kill the visible activity.
 */
class AppIconLifecycleListener : ReactActivityLifecycleListener {
    override fun onPause(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = prefs.getString(KEY_PENDING, null) ?: return
        val current = prefs.getString(KEY_CURRENT, null)
        val packageManager = activity.packageManager
        packageManager.setComponentEnabledSetting(
            ComponentName(activity, pending),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        if (current != null && current != pending) {
            packageManager.setComponentEnabledSetting(
                ComponentName(activity, current),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
        prefs.edit().putString(KEY_CURRENT, pending).remove(KEY_PENDING).apply()
    }

    companion object {
        const val PREFS = "expo.modules.quickactions.appicon"
        const val KEY_PENDING = "pending"
        const val KEY_CURRENT = "current"
    }
}
