// Stand-in for React Native's ReactHost: the host that runs the JavaScript side and its modules.
package com.facebook.react

import android.app.Activity
import android.content.Intent

interface ReactHost {
  fun start()
  fun onHostResume(activity: Activity)
  fun onHostPause(activity: Activity)
  fun onHostDestroy(activity: Activity)
  fun onNewIntent(intent: Intent)
  fun destroy()
}
