// Stand-in for the device identifier (OAID) library's device checks (not served), under the
// names DeviceIdentityModule calls them by. Each one reads the device the app runs on.
package z6

import android.os.Build

object e_2 {
  // True when the device is made by Huawei or Honor.
  @JvmStatic fun v(): Boolean = isMaker("huawei", "honor")

  // True when the device is made by Xiaomi (including its Redmi brand).
  @JvmStatic fun c(): Boolean = isMaker("xiaomi", "redmi")

  // True when the device is made by OPPO (including its OnePlus and realme brands).
  @JvmStatic fun n(): Boolean = isMaker("oppo", "oneplus", "realme")

  // True on Android 9 and older (API level below 29), which lack the identifier service.
  @JvmStatic fun o(): Boolean = Build.VERSION.SDK_INT < 29

  // Compares Build.MANUFACTURER and Build.BRAND with the given makers, ignoring case.
  private fun isMaker(vararg names: String): Boolean =
    names.any { Build.MANUFACTURER.equals(it, ignoreCase = true) || Build.BRAND.equals(it, ignoreCase = true) }
}
