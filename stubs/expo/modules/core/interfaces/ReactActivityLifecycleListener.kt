// Stand-in for Expo's ReactActivityLifecycleListener.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onResume(activity: Activity) {}

  fun onPause(activity: Activity) {}

  fun onDestroy(activity: Activity) {}

  /** True when the listener handled the intent. */
  fun onNewIntent(intent: Intent): Boolean = false
}
