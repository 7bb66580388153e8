package expo.modules.quickactions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Reads the quick action that launched the activity, or that reaches it as a new intent, and
 * hands it on to the app as an in-app broadcast.
 */
class QuickActionsLifecycleListener(private val activityContext: Context) : ReactActivityLifecycleListener {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        activity.intent?.let(::handle)
    }

    override fun onNewIntent(intent: Intent): Boolean = handle(intent)

    // Finds the dynamic shortcut the intent names; returns true when its action was sent on.
    private fun handle(intent: Intent): Boolean {
        if (intent.action != SHORTCUT_ACTION) return false
        val id = intent.getStringExtra(EXTRA_SHORTCUT_ID) ?: return false
        val shortcut = activityContext.getSystemService(ShortcutManager::class.java)
            .dynamicShortcuts.firstOrNull { it.id == id } ?: return false
        val action = ActionObject.fromBundle(shortcut.extras ?: return false)
        activityContext.sendBroadcast(
            Intent(ACTION).setPackage(activityContext.packageName).putExtra(EXTRA_ACTION, action.toBundle()),
        )
        return true
    }

    companion object {
        const val SHORTCUT_ACTION = "expo.modules.quickactions.SHORTCUT"
        const val EXTRA_SHORTCUT_ID = "shortcut_id"
        const val ACTION = "expo.modules.quickactions.ACTION"
        const val EXTRA_ACTION = "action"
    }
}
