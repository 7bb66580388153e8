// Stand-in for React Native's ReactActivityDelegate: passes the activity's lifecycle to the host.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity,
  private val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  /** Loads the app: here the host starts, if the application's start has not already done so. */
  open fun onCreate(savedInstanceState: Bundle?) = reactHost.start()

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onNewIntent(intent: Intent): Boolean {
    reactHost.onNewIntent(intent)
    return true
  }

  /** No JavaScript back handler runs here, so the activity's default handling follows. */
  open fun onBackPressed(): Boolean = false
}
