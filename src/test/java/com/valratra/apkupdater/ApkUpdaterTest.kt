package com.valratra.apkupdater

import android.app.DownloadManager.*
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.*
import android.os.Looper
import android.provider.Settings
import com.valratra.app.MainActivity
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import testsupport.host
import testsupport.module

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val m = module("ExpoApkUpdater")
  private val d = app.getSystemService(android.app.DownloadManager::class.java)
  private val dm = shadowOf(d)
  private val pm = shadowOf(app.packageManager)
  private val sha = MessageDigest.getInstance("SHA-256").digest("apk".toByteArray()).joinToString("") { "%02x".format(it) }
  private val file get() = File(app.getExternalFilesDir("apk-updates"), "$sha.apk")
  private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
  private var svc = Robolectric.buildService(ApkUpdateNotificationService::class.java)

  @After fun end() { svc.destroy() }

  private fun start(v: String = "2.0.0", s: String = sha, url: String = "https://u.invalid/a", code: Double = 2.0, size: Double = 3.0) =
    m.call("start", url, v, code, size, s) as Map<*, *>
  private fun st() = m.call("getStatus") as Map<*, *>
  private fun id() = JSONObject(app.getSharedPreferences("apk-updater", 0).getString("job", null)!!).getLong("id")
  private fun req() = shadowOf(dm.getRequest(id()))
  private fun sig(s: String) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(s))) }
  private fun archive(code: Long = 2, s: String = "ab") = pm.setPackageArchiveInfo(file.path, PackageInfo().apply {
    packageName = app.packageName; versionName = "2.0.0"; longVersionCode = code; signingInfo = sig(s) })
  private fun ready(size: Double = 3.0) {
    pm.getInternalMutablePackageInfo(app.packageName).signingInfo = sig("ab")
    start(size = size); file.writeBytes("apk".toByteArray()); archive(); req().setStatus(STATUS_SUCCESSFUL)
  }
  private fun fails(msg: String, f: () -> Unit) = assertEquals(msg, assertThrows(Exception::class.java, f).message)

  @Test fun supports() {
    assertEquals(true, m.property("supportsApkDownload"))
    pm.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("com.valratra.DISTRIBUTION", "store")
    assertEquals(false, m.property("supportsApkDownload"))
    fails("APK_UPDATER_UNAVAILABLE") { start() }
  }

  @Test fun enqueue() {
    for (f in listOf({ start(v = "2.x") }, { start(code = 0.0) }, { start(size = 0.0) }, { start(s = sha.uppercase()) },
        { start(url = "http://u.invalid/a") }, { start(url = "ftp://u.invalid/a") }))
      assertThrows(IllegalArgumentException::class.java) { f() }
    start()
    val r = dm.getRequest(id())
    assertEquals(android.net.Uri.fromFile(file), shadowOf(r).destination)
    assertEquals(ApkUpdateNotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    shadowOf(r).setStatus(STATUS_RUNNING)
    start()
    assertSame(r, dm.getRequest(id()))
    shadowOf(r).setStatus(STATUS_FAILED)
    svc.create(); shadowOf(app).clearStartedServices()
    start()
    assertNotSame(r, dm.getRequest(id()))
    assertEquals(ApkUpdateNotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    assertEquals(1, dm.requestCount)
  }

  @Test fun status() {
    assertEquals("idle", st()["state"])
    start()
    for ((s, st) in listOf(STATUS_PENDING to "pending", STATUS_RUNNING to "downloading", STATUS_PAUSED to "waiting", STATUS_FAILED to "failed")) {
      req().setStatus(s); req().setBytesSoFar(2)
      assertEquals(st, st()["state"]); assertEquals(2L, st()["downloaded"])
    }
    assertEquals("0", st()["reason"])
    req().setStatus(STATUS_SUCCESSFUL)
    assertEquals("INVALID_PACKAGE", st()["reason"])
    file.writeBytes("apq".toByteArray()); archive()
    assertEquals("INVALID_PACKAGE", st()["reason"])
    ready(size = 4.0)
    assertEquals("INVALID_PACKAGE", st()["reason"])
    ready()
    assertEquals("ready", st()["state"])
    val o = "0".repeat(64)
    for (v in listOf("1.0.0", "0.9.10", "1.0")) assertEquals("idle", start(v, o)["state"])
    assertEquals(0, dm.requestCount)
    start("1.0.10", o); req().setStatus(STATUS_PENDING)
    assertEquals("pending", st()["state"])
  }

  @Test fun install() {
    pm.setCanRequestPackageInstalls(true)
    assertEquals(true, m.call("canInstall"))
    fails("NO_DOWNLOAD") { m.call("install") }
    start()
    fails("DOWNLOAD_NOT_READY") { m.call("install") }
    ready()
    fails("NO_ACTIVITY") { m.call("install") }
    val a = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    assertEquals("installer", m.call("install"))
    val i = a.nextStartedActivity
    assertEquals("content://${app.packageName}.apkupdates/apk-updates/$sha.apk", i.data.toString())
    assertEquals("application/vnd.android.package-archive", i.type)
    assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    pm.setCanRequestPackageInstalls(false)
    assertEquals(false, m.call("canInstall"))
    assertEquals("permission", m.call("install"))
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, a.nextStartedActivity.action)
    archive(s = "cd"); fails("SIGNATURE_MISMATCH") { m.call("install") }
    archive(code = 3); fails("PACKAGE_MISMATCH") { m.call("install") }
    val t = file.lastModified()
    file.writeBytes("apq".toByteArray()); file.setLastModified(t)
    fails("HASH_MISMATCH") { m.call("install") }
  }

  @Test fun service() {
    start(size = 104857600.0); req().setStatus(STATUS_RUNNING); req().setBytesSoFar(52428800)
    val s = svc.create().startCommand(0, 1).get()
    fun text() = nm.getNotification(53015)?.extras?.getString("android.text")
    assertEquals("50% · 50.0 / 100.0 MB", text())
    assertEquals("Downloading update 2.0.0", nm.getNotification(53015).extras.getString("android.title"))
    val first = shadowOf(s).lastForegroundNotification
    req().setStatus(STATUS_PAUSED); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("Download paused", text())
    assertSame(first, shadowOf(s).lastForegroundNotification)
    req().setStatus(STATUS_SUCCESSFUL); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("Download complete", text())
    assertTrue(shadowOf(s).isStoppedBySelf && !shadowOf(s).notificationShouldRemoved)
    svc.destroy(); svc = Robolectric.buildService(ApkUpdateNotificationService::class.java)
    req().setStatus(STATUS_FAILED); svc.create().startCommand(0, 1)
    assertEquals("Download failed", text())
    d.remove(id()); svc.startCommand(0, 2)
    assertNull(text())
  }

  @Test fun open() {
    start(); req().setStatus(STATUS_RUNNING); svc.create().startCommand(0, 1)
    val tap = shadowOf(nm.getNotification(53015).contentIntent).savedIntent
    var n = 0
    m.addListener("onOpenDownload") { n++ }
    host().onNewIntent(Intent()); host().onNewIntent(tap)
    assertEquals(1, n)
    assertEquals(true, m.call("consumeOpenDownloadRequest"))
    assertEquals(false, m.call("consumeOpenDownloadRequest"))
    Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("valratra.openApkDownload", true)).setup()
    assertEquals(true, m.call("consumeOpenDownloadRequest"))
    assertEquals(false, m.call("consumeOpenDownloadRequest"))
  }
}
