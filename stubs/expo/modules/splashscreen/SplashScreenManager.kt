// Stand-in for expo-splash-screen's SplashScreenManager. The splash screen is the engine's UI, drawn
// until the JavaScript side's first frame; with no engine here there is nothing to draw.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun registerOnActivity(activity: Activity) {}
}
