/*
 * Checks that the app starts the way Android launches it under Robolectric. It covers the
 * application class, the launcher activity, the exact set of registered modules, the single
 * application lifecycle listener, and how MainActivity handles back. Back is tested at the default
 * SDK level and again with SDK_INT forced down to R.
 */
package com.valratra.app

import android.os.Build
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.lecsyncdns.DnsInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import testsupport.host

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startCreatesModulesAndRunsPackageListeners() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    val launch = RuntimeEnvironment.getApplication().packageManager
      .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // The module set must match exactly, so adding or removing a module means updating this list.
    assertEquals(
      setOf("ValratraPush", "ValratraAlipay", "ExpoApkUpdater", "ExpoAppDeviceIdentity", "ExpoSystemAudio", "ValratraRecorder"),
      host().modules.keys,
    )
    assertTrue(ApplicationLifecycleDispatcher.listeners.single() is DnsInitializer)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    // Launching through the package's own launch intent must make the new activity the host's
    // current activity.
    assertTrue(host().appContext.currentActivity === activity)
  }

  @Test
  fun backPressFinishesFromAndroid12() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backPressMovesTaskToBackUpToAndroid11() {
    // At R, back must leave the activity running and move its task to the back instead of
    // finishing.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
      assertTrue(shadowOf(activity).isTaskMovedToBack)
    } finally {
      // Writing VANILLA_ICE_CREAM back in finally keeps a failed assertion from leaving SDK_INT
      // lowered for later tests.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
  }
}
