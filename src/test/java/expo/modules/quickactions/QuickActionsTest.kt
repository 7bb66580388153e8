/*
 * Checks how ActionObject converts to and from Bundles. It also checks that a shortcut intent
 * reaching MainActivity, on create or as a new intent, becomes a package-scoped broadcast of that
 * shortcut's extras. Finally, AppIconLifecycleListener must swap the enabled launcher component
 * when the activity pauses.
 */
package expo.modules.quickactions

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.PersistableBundle
import com.valratra.app.MainActivity
import com.valratra.push.PushClickActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.AppIconLifecycleListener

@RunWith(RobolectricTestRunner::class)
class QuickActionsTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Puts each pair by its value type; values of any other type are skipped.
   */
  private fun pb(vararg kv: Pair<String, Any>) = PersistableBundle().apply {
    for ((k, v) in kv) when (v) {
      is Int -> putInt(k, v); is Long -> putLong(k, v); is Double -> putDouble(k, v)
      is String -> putString(k, v); is Boolean -> putBoolean(k, v)
      is IntArray -> putIntArray(k, v); is PersistableBundle -> putPersistableBundle(k, v)
    }
  }

  @Test fun toBundle() {
    val b = ActionObject("i", "t", null, null, mapOf("n" to 1, "d" to 2.5, "m" to mapOf("s" to "x"))).toBundle()
    // Null subtitle and icon are written as present keys holding null.
    assertTrue(b.containsKey("subtitle") && b.containsKey("icon"))
    assertNull(b.getString("subtitle") ?: b.getString("icon"))
    val p = b.getBundle("params")!!
    // A nested map in params becomes a nested Bundle; Int and Double keep their types.
    assertEquals(listOf(1, 2.5, "x"), listOf(p.getInt("n"), p.getDouble("d"), p.getBundle("m")!!.getString("s")))
  }

  @Test fun fromBundle() {
    val params = pb("i" to 1, "l" to 2L, "d" to 3.0, "s" to "x", "b" to true, "a" to intArrayOf(1), "p" to pb())
    val a = ActionObject.fromBundle(pb("params" to params))
    // Missing id and title read as empty strings, subtitle and icon as null.
    assertEquals(listOf("", "", null, null), listOf(a.id, a.title, a.subtitle, a.icon))
    // Scalars keep their types; the int array and nested bundle are dropped, and params with
    // nothing left reads as null.
    assertEquals(mapOf("i" to 1, "l" to 2L, "d" to 3.0, "s" to "x", "b" to true), a.params)
    assertNull(ActionObject.fromBundle(pb("params" to pb("a" to intArrayOf(1)))).params)
  }

  @Test fun quickAction() {
    val info = ShortcutInfo.Builder(app, "s1").setShortLabel("S").setIntent(Intent(Intent.ACTION_VIEW))
      .setExtras(pb("id" to "a1", "title" to "T")).build()
    app.getSystemService(ShortcutManager::class.java).addDynamicShortcuts(listOf(info))
    val tap = Intent(QuickActionsLifecycleListener.SHORTCUT_ACTION).putExtra("shortcut_id", "s1")
    // Broadcasts of ACTION limited to this package, each "action" bundle reduced to id plus title,
    // e.g. "a1T".
    fun sent() = shadowOf(app).broadcastIntents
      .filter { it.action == QuickActionsLifecycleListener.ACTION && it.`package` == app.packageName }
      .map { it.getBundleExtra("action")!!.run { getString("id") + getString("title") } }
    val c = buildActivity(MainActivity::class.java, tap).setup()
    assertEquals(listOf("a1T"), sent())
    c.newIntent(Intent(tap))
    c.newIntent(Intent("other").putExtra("shortcut_id", "s1"))
    c.newIntent(Intent(tap).putExtra("shortcut_id", "none"))
    // Only the repeated tap adds a broadcast; another action or an unknown shortcut id sends
    // nothing.
    assertEquals(listOf("a1T", "a1T"), sent())
  }

  @Test fun appIcon() {
    val c = buildActivity(MainActivity::class.java).setup()
    val main = ComponentName(app, MainActivity::class.java)
    val old = ComponentName(app, PushClickActivity::class.java)
    val prefs = app.getSharedPreferences(AppIconLifecycleListener.PREFS, 0)
    // Pausing must enable the pending component, disable the current one and leave only current,
    // now naming main.
    prefs.edit().putString("pending", main.className).putString("current", old.className).commit()
    c.pause()
    assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(main))
    assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(old))
    assertEquals(mapOf("current" to main.className), prefs.all)
  }
}
