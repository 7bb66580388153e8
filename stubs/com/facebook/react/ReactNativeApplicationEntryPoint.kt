// Stand-in for React Native's ReactNativeApplicationEntryPoint: loading React Native starts the host.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = (context as ReactApplication).reactHost.start()
}
