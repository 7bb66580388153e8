package testsupport

import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import expo.modules.kotlin.ModuleHolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host that the application's start made, as the JavaScript side reaches it. */
fun host(): ExpoReactHost = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ExpoReactHost

/** A module by its Name, as JavaScript calls it. */
fun module(name: String): ModuleHolder = host().modules.getValue(name)

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
