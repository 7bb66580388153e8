/*
 * Exercises the ValratraPush module and its Android parts under Robolectric: PushMessageService,
 * PushClickActivity, ConsentGtcProvider and XiaomiPushReceiver. Most outcomes hinge on two pieces
 * of state. The first is consent, without which initialize, client ids and vendor registration are
 * refused or ignored. The second is the binding id from beginBinding, which messages, clicks and
 * turnOn must match. Push on/off is read from "pushOn" in the getui_sdk preferences, where null
 * means the entry was never written.
 */
package com.valratra.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.igexin.sdk.PushManager
import com.valratra.app.MainActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.host
import testsupport.module

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val push get() = module("ValratraPush")
  private val nm get() = app.getSystemService(NotificationManager::class.java)
  private fun st(k: String) = (push.call("getState") as Map<*, *>)[k]
  private fun consent() = push.call("setConsent", true)
  private fun bind(u: String = "u") = (push.call("beginBinding", u) as Map<*, *>)["bindingId"] as String
  private fun reg(b: String, c: String = "c1") = push.call("saveRegistration", "u", b, c)
  private fun init() = push.callAsync("initialize")
  private fun pushOn() = app.getSharedPreferences("getui_sdk", 0).all["pushOn"]
  /**
   * The "event" extra selects the service's handler; x adds that event's own extras before create
   * and startCommand.
   */
  private fun svc(e: String, x: Intent.() -> Intent) = Robolectric.buildService(PushMessageService::class.java,
    Intent().putExtra("event", e).x()).create().startCommand(0, 1)
  private fun msg(p: String) = svc("message") { putExtra("payload", p.toByteArray()) }
  /**
   * Raw JSON for user "u"; x is spliced in verbatim and must start with a comma, e.g. p("m1", "b")
   * gives {"msgId":"m1","userId":"u","bindingId":"b"}.
   */
  private fun p(id: String, b: String, x: String = "") = """{"msgId":"$id","userId":"u","bindingId":"$b"$x}"""
  private fun click(p: String) = Robolectric.buildActivity(PushClickActivity::class.java,
    Intent().putExtra("pushPayload", p)).create().get()

  @Before fun grant() = shadowOf(app).grantPermissions(POST_NOTIFICATIONS)

  @Test fun state() {
    assertEquals(true, push.property("available"))
    val id = st("installationId") as String
    assertTrue(id.isNotBlank())
    assertEquals(id, st("installationId"))
  }

  @Test fun setConsent() {
    consent(); assertEquals("v1:accepted", st("consent"))
    push.call("setConsent", false); assertEquals("v1:declined", st("consent"))
  }

  @Test fun beginBinding() {
    val b = bind("u1")
    // Binding the same user twice reuses the id; after a registration, binding another user yields
    // a new id and switches userId.
    assertEquals("u1", st("userId")); assertEquals(b, bind("u1"))
    push.call("saveRegistration", "u1", b, "c1")
    assertNotEquals(b, bind("u2")); assertEquals("u2", st("userId"))
    // With no consent and after the user switch, logout leaves nothing pending to unbind.
    push.call("logout"); assertEquals("", st("pendingUnbind"))
  }

  @Test fun initialize() {
    // Gets the live ConsentGtcProvider instance from its client so its private started flag can be
    // read by reflection.
    val gtc = app.contentResolver.acquireContentProviderClient("com.valratra.app.gtc")!!.run { close(); localContentProvider }
    val started = ConsentGtcProvider::class.java.getDeclaredField("started").apply { isAccessible = true }
    assertEquals("PUSH_CONSENT_REQUIRED", init().rejectionMessage)
    // Consent alone leaves started false here; it is true once initialize has run.
    consent(); assertFalse(started.getBoolean(gtc))
    assertEquals(st("installationId"), (init().value as Map<*, *>)["installationId"])
    init()
    assertTrue(started.getBoolean(gtc))
    assertEquals(false, app.getSharedPreferences("getui_sdk", 0).all["imei"])
    // nextStartedService drains the queue until null; across both initialize calls exactly one
    // clientId start must appear.
    val sdk = generateSequence { shadowOf(app).nextStartedService }.filter { it.getStringExtra("event") == "clientId" }
    assertEquals(1, sdk.count())
  }

  @Test fun refreshState() {
    consent()
    assertEquals("", (push.callAsync("refreshState").value as Map<*, *>)["cid"])
    init()
    val cid = (push.callAsync("refreshState").value as Map<*, *>)["cid"] as String
    assertTrue(cid.isNotBlank()); assertEquals(PushManager.getInstance().getClientid(app), cid)
  }

  @Test fun saveExpoToken() {
    push.call("saveExpoToken", "t"); assertEquals("t", st("expoToken"))
  }

  @Test fun saveRegistration() {
    consent(); val b = bind()
    // A registration for a non-current binding leaves c0 pending unbind, and turnOn writes nothing
    // until a matching registration exists.
    reg("old", "c0"); assertEquals("c0", st("pendingUnbind"))
    push.callAsync("turnOn", "u", b); assertNull(pushOn())
    reg(b); assertEquals("", st("pendingUnbind"))
    // Logout after a matching registration queues that registration's client id, c1, for
    // unbinding.
    push.call("logout"); assertEquals("c1", st("pendingUnbind"))
  }

  @Test fun turnOn() {
    consent(); val b = bind()
    push.callAsync("turnOn", "u", b); assertNull(pushOn())
    reg(b)
    // turnOn for a stale binding is ignored; only the registered current binding writes
    // pushOn=true.
    push.callAsync("turnOn", "u", "old"); assertNull(pushOn())
    push.callAsync("turnOn", "u", b); assertEquals(true, pushOn())
  }

  @Test fun logout() {
    consent(); push.call("logout"); assertNull(pushOn())
    init(); val b = bind(); reg(b); push.callAsync("turnOn", "u", b)
    val n = Notification.Builder(app, "x").setSmallIcon(android.R.drawable.ic_dialog_info).build()
    // Logout must cancel only notifications tagged valratra_push, so the "other" tag survives.
    nm.notify("valratra_push", 1, n); nm.notify("other", 2, n)
    push.call("logout")
    assertEquals(listOf("", "", "c1"), listOf(st("userId"), st("bindingId"), st("pendingUnbind")))
    assertEquals(listOf("other"), nm.activeNotifications.map { it.tag })
    assertEquals(false, pushOn())
  }

  @Test fun clearPending() {
    reg("b", "c0")
    // clearPending removes the pending client id only when the argument equals it.
    push.call("clearPending", "x"); assertEquals("c0", st("pendingUnbind"))
    push.call("clearPending", "c0"); assertEquals("", st("pendingUnbind"))
  }

  @Test fun clickEvent() {
    consent(); val b = bind(); var n = 0
    val l: (Map<String, Any?>?) -> Unit = { n++ }
    push.addListener("onClickAvailable", l)
    // Only the click carrying the current binding fires onClickAvailable, and removeListener stops
    // further events.
    click(p("e1", b)); click(p("e2", "old")); assertEquals(1, n)
    push.removeListener("onClickAvailable", l)
    click(p("e3", b)); assertEquals(1, n)
  }

  @Test fun foreground() {
    consent(); reg(bind())
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Resuming before initialize writes nothing; once initialized, host resume turns push back on
    // after the SDK turned it off.
    assertNull(pushOn())
    init(); PushManager.getInstance().turnOffPush(app)
    host().onHostResume(a); assertEquals(true, pushOn())
  }

  @Test fun clientId() {
    // A client id reported before consent is dropped; after consent it becomes the state's cid.
    svc("clientId") { putExtra("clientid", "c0") }; assertEquals("", st("cid"))
    consent(); svc("clientId") { putExtra("clientid", "c1") }; assertEquals("c1", st("cid"))
  }

  @Test fun onlineState() {
    svc("onlineState") { putExtra("online", true) }
    assertTrue(ShadowLog.getLogsForTag("ValratraPush").any { it.msg == "Connection online=true" })
  }

  @Test fun message() {
    consent(); val b = bind()
    // Finds the one active notification whose id is the msgId's hashCode, checks its tag and
    // returns its channel; single throws on zero or several.
    fun ch(id: String) = nm.activeNotifications.single { it.id == id.hashCode() }
      .also { assertEquals("valratra_push", it.tag) }.notification.channelId
    msg(p("m1", b)); assertEquals("valratra_operation", ch("m1"))
    assertEquals("Notifications", nm.getNotificationChannel("valratra_operation").name)
    nm.cancelAll()
    // None of these may post: a repeated msgId, a stale binding, a blank msgId and malformed JSON.
    msg(p("m1", b)); msg(p("m2", "old")); msg(p(" ", b)); msg("{no")
    assertEquals(0, nm.activeNotifications.size)
    msg(p("m2", b)); ch("m2")
    val rec = ""","category":"recording_processing""""
    // Without RECORDING_CHANNEL metadata, a recording message uses this fixed per-package channel
    // id.
    msg(p("m3", b, rec)); assertEquals("mipush|${app.packageName}|165827", ch("m3"))
    // Once the manifest metadata is set, later recording messages use the named channel, created
    // as "Recording processing".
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
      .metaData.putString("com.valratra.push.RECORDING_CHANNEL", "rec")
    msg(p("m4", b, rec)); assertEquals("rec", ch("m4"))
    assertEquals("Recording processing", nm.getNotificationChannel("rec").name)
  }

  @Test fun clickActivity() {
    consent(); val b = bind(); val p = p("k1", b)
    val a = click(p)
    assertTrue(a.isFinishing)
    assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    // consumeClick hands out a stored payload once, then an empty string; URL-encoded payloads
    // come back decoded, and stale bindings store nothing.
    assertEquals(p, push.call("consumeClick")); assertEquals("", push.call("consumeClick"))
    click(Uri.encode(p)); assertEquals(p, push.call("consumeClick"))
    click(p("k2", "old")); assertEquals("", push.call("consumeClick"))
  }

  @Test fun provider() {
    val gtc = Uri.parse("content://com.valratra.app.gtc")
    // The provider's call result lacks started before consent and reports true after it.
    assertFalse(app.contentResolver.call(gtc, "m", null, null)!!.containsKey("started"))
    consent(); assertTrue(app.contentResolver.call(gtc, "m", null, null)!!.getBoolean("started"))
  }

  @Test fun xiaomi() {
    // registerResult is true only for register; arg is the single command argument.
    fun mi(cmd: String, code: Long, arg: String = "r") = XiaomiPushReceiver().onReceive(app, Intent()
      .putExtra("command", cmd).putExtra("resultCode", code).putExtra("registerResult", cmd == "register")
      .putStringArrayListExtra("commandArguments", arrayListOf(arg)))
    mi("register", 0); assertEquals(false, st("vendorRegistered"))
    consent(); mi("register", 0); assertEquals(true, st("vendorRegistered"))
    mi("unregister", 1); assertEquals(true, st("vendorRegistered"))
    mi("unregister", 0); assertEquals(false, st("vendorRegistered"))
    // A register with a blank argument, or with a nonzero code, after a successful one clears
    // vendorRegistered.
    mi("register", 0); mi("register", 0, " "); assertEquals(false, st("vendorRegistered"))
    mi("register", 0); mi("register", 2); assertEquals(false, st("vendorRegistered"))
  }
}
