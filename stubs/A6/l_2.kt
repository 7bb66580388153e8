// Stand-in for the device identifier (OAID) library's helper (not served), under the names
// DeviceIdentityModule calls it by. The identifier is the "oaid" string in the device's settings
// (Settings.Global, else Settings.Secure); a device without it has no identifier.
package A6

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import z6.a_2

class l_2 private constructor(private val context: Context) {
  // True when the device's settings hold an identifier.
  fun a(): Boolean = read() != null

  // Delivers the identifier to callback.a on the main looper, or the reason it is missing to callback.b.
  fun b(callback: a_2) {
    Handler(Looper.getMainLooper()).post {
      val value = try {
        read()
      } catch (e: Exception) {
        callback.b(e)
        return@post
      }
      if (value != null) {
        callback.a(value)
      } else {
        callback.b(IllegalStateException("no OAID in this device's settings"))
      }
    }
  }

  private fun read(): String? =
    Settings.Global.getString(context.contentResolver, "oaid")
      ?: Settings.Secure.getString(context.contentResolver, "oaid")

  companion object {
    @JvmStatic fun b(context: Context): l_2 = l_2(context)
  }
}
