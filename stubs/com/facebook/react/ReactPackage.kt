// Stand-in for React Native's ReactPackage: a package that gives the host native modules.
package com.facebook.react

import android.content.Context

interface ReactPackage {
  fun createNativeModules(reactContext: Context): List<Any>
}
