// Stand-in for Expo's modules package: the React package through which the host creates the Expo
// modules that the app's ExpoModulesPackageList names (found by name, as the real one does).
package expo.modules

import android.content.Context
import com.facebook.react.ReactPackage
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: Context): List<Any> =
    moduleClasses().map { it.getDeclaredConstructor().newInstance() }

  companion object {
    private val packageList by lazy { Class.forName("expo.modules.ExpoModulesPackageList") }

    @Suppress("UNCHECKED_CAST")
    fun packageList(): List<Package> = packageList.getMethod("getPackageList").invoke(null) as List<Package>

    @Suppress("UNCHECKED_CAST")
    fun moduleClasses(): List<Class<out Module>> =
      packageList.getMethod("getModulesList").invoke(null) as List<Class<out Module>>
  }
}
