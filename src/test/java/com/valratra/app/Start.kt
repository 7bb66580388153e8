/*
 * Starts MainApplication and MainActivity under Robolectric and prints, without asserting, what
 * came up: the application class, whether the activity became the host's current activity, the
 * module names, and the application and activity lifecycle listeners.
 */
package com.valratra.app

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHost
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start: the app as Android starts it, in Robolectric, and what started. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = app.reactHost as ExpoReactHost
    println("application: ${app.javaClass.name}")
    println("activity:    ${activity.javaClass.name} (resumed: ${host.appContext.currentActivity === activity})")
    println("modules:     ${host.modules.keys.joinToString()}")
    println("application listeners: ${ApplicationLifecycleDispatcher.listeners.joinToString { it.javaClass.name }}")
    // The delegate sits in the private mDelegate field of MainActivity's superclass and is read by
    // reflection to reach the wrapper's activity listeners.
    val wrapper = MainActivity::class.java.superclass.getDeclaredField("mDelegate").apply { isAccessible = true }
      .get(activity) as ReactActivityDelegateWrapper
    println("activity listeners:    ${wrapper.lifecycleListeners.joinToString { it.javaClass.name }}")
  }
}
