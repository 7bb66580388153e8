// Stand-in for Expo modules' AppContext: what the host gives each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(context: Context) {
  val reactContext: Context? = context

  /** The resumed activity, null while none is resumed. */
  var currentActivity: Activity? = null
    internal set
}
