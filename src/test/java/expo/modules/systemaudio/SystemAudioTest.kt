/*
 * Drives the ExpoSystemAudio module, its capture service and its permission activity under
 * Robolectric, recording every onSystemAudioData and onBroadcastStatus event. Capture output is
 * simulated by writing the PCM pipe file. A data broadcast makes the module emit the bytes
 * appended since its last read as a base64 chunk. Status broadcasts, permission results and
 * service failures arrive as status events with an error code. The service's active flag is
 * static, so it is reset after each test.
 */
package expo.modules.systemaudio

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.valratra.app.MainActivity
import expo.modules.systemaudio.SystemAudioModule.Companion.ACTION_AUDIO_DATA
import expo.modules.systemaudio.SystemAudioModule.Companion.ACTION_STATUS_CHANGED
import expo.modules.systemaudio.SystemAudioModule.Companion.ACTION_STOP_CAPTURE
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.util.Base64
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.idleMain
import testsupport.module

@RunWith(RobolectricTestRunner::class)
class SystemAudioTest {
  private val app = RuntimeEnvironment.getApplication()
  private val m = module("ExpoSystemAudio")
  private val pipe = File(app.filesDir, SystemAudioModule.PCM_PIPE_FILE)
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  init {
    // JUnit builds a new instance per test, so events holds only this test's emissions.
    for (e in listOf("onSystemAudioData", "onBroadcastStatus")) m.addListener(e) { events += e to it }
  }

  @After fun reset() = active(false)

  // No media projection here: "capture runs" is the service's flag set directly.
  private fun active(v: Boolean) =
    SystemAudioCaptureService::class.java.getDeclaredField("isCaptureActive").run { isAccessible = true; setBoolean(null, v) }

  private fun status(active: Boolean, code: String?) =
    assertEquals(mapOf("isActive" to active, "errorCode" to code), events.last { it.first == "onBroadcastStatus" }.second)

  /**
   * Decodes each data event and requires byteLength to equal the decoded size.
   */
  private fun chunks() = events.filter { it.first == "onSystemAudioData" }.map {
    val b = Base64.getDecoder().decode(it.second!!["data"] as String)
    assertEquals(b.size, it.second!!["byteLength"])
    String(b)
  }

  private fun send(action: String, active: Boolean = false) {
    // Idling the main looper afterwards lets the module react before assertions run.
    app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("isActive", active))
    idleMain()
  }

  private fun listen() = buildActivity(MainActivity::class.java).setup().get().also { m.call("startListening") }

  @Test fun start() {
    val a = buildActivity(MainActivity::class.java).setup().get()
    for (picker in listOf(false, true)) {
      pipe.writeText("old")
      if (picker) m.call("showBroadcastPicker", true) else m.call("startListening")
      // Both ways of starting truncate old pipe contents and launch SystemAudioPermissionActivity
      // from the current activity.
      assertEquals(0L, pipe.length())
      assertEquals(SystemAudioPermissionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
      assertEquals(true, m.call("isListening"))
      m.call("stopListening")
    }
    assertEquals(true, m.call("isSystemAudioSupported"))
  }

  @Test fun noActivity() {
    m.call("startListening")
    // Without an activity, starting fails at once with NO_ACTIVITY, and later data broadcasts emit
    // nothing.
    status(false, "NO_ACTIVITY")
    assertEquals(false, m.call("isListening"))
    pipe.writeText("x")
    send(ACTION_AUDIO_DATA)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    assertEquals(emptyList<String>(), chunks())
  }

  @Test fun resume() {
    pipe.writeText("abc")
    active(true)
    val a = listen()
    // With capture already active, listening skips the permission activity, reports active status
    // and keeps the existing pipe bytes.
    assertNull(shadowOf(a).nextStartedActivity)
    status(true, null)
    assertEquals(listOf(true, true), listOf(m.call("isListening"), m.call("isBroadcastActive")))
    send(ACTION_AUDIO_DATA)
    assertEquals(listOf("abc"), chunks())
  }

  @Test fun streamAndStop() {
    listen()
    assertEquals(false, m.call("isBroadcastActive"))
    send(ACTION_STATUS_CHANGED, true)
    status(true, null)
    assertEquals(true, m.call("isBroadcastActive"))
    for (s in listOf("ab", "cd")) { pipe.appendText(s); send(ACTION_AUDIO_DATA) }
    // A data broadcast with no new bytes emits nothing; stopListening flushes the unread "ef".
    send(ACTION_AUDIO_DATA)
    pipe.appendText("ef")
    m.call("stopListening")
    assertEquals(listOf("ab", "cd", "ef"), chunks())
    assertEquals(listOf(false, false), listOf(m.call("isListening"), m.call("isBroadcastActive")))
    val stop = shadowOf(app).nextStartedService
    assertEquals(ACTION_STOP_CAPTURE, stop.action)
    // Stopping sends ACTION_STOP_CAPTURE, on which the service must stop itself.
    assertTrue(shadowOf(buildService(SystemAudioCaptureService::class.java, stop).create().startCommand(0, 1).get()).isStoppedBySelf)
  }

  @Test fun export() {
    // Both a missing and an empty pipe file export nothing.
    assertNull(m.call("exportRecordingWav"))
    pipe.writeBytes(ByteArray(0))
    assertNull(m.call("exportRecordingWav"))
    val pcm = ByteArray(10) { it.toByte() }
    pipe.writeBytes(pcm)
    val uri = m.call("exportRecordingWav") as String
    val f = File(uri.removePrefix("file://"))
    assertEquals("file://" + File(app.cacheDir, f.name), uri)
    val w = f.readBytes()
    val b = ByteBuffer.wrap(w).order(LITTLE_ENDIAN)
    assertEquals("RIFFWAVEfmt data", String(w, 0, 4) + String(w, 8, 8) + String(w, 36, 4))
    // The 44-byte PCM WAV header: RIFF size 46 = 36 + 10, fmt size 16, format 1, mono, 16000 Hz,
    // byte rate 32000 = 16000 × 1 × 2, block align 2, 16 bits, data size 10.
    assertEquals(listOf(46, 16, 1, 1, 16000, 32000, 2, 16, 10),
      listOf(b.getInt(4), b.getInt(16), b.getShort(20), b.getShort(22), b.getInt(24), b.getInt(28), b.getShort(32), b.getShort(34), b.getInt(40)).map { it.toInt() })
    assertArrayEquals(pcm, w.copyOfRange(44, w.size))
  }

  @Test fun permissionActivity() {
    listen()
    for (ok in listOf(true, false)) {
      val a = buildActivity(SystemAudioPermissionActivity::class.java).setup().get()
      val req = shadowOf(a).nextStartedActivityForResult
      // A granted result comes first, then a cancelled one; each permission activity must finish.
      shadowOf(a).receiveResult(req.intent, if (ok) RESULT_OK else RESULT_CANCELED, if (ok) Intent("grant") else null)
      idleMain()
      assertTrue(a.isFinishing)
    }
    // The granted round starts the capture service with its result code and data intent; the
    // cancelled round ends as PERMISSION_DENIED.
    val s = shadowOf(app).nextStartedService
    assertEquals(SystemAudioCaptureService::class.java.name, s.component!!.className)
    assertEquals(RESULT_OK, s.getIntExtra("resultCode", 0))
    assertEquals("grant", s.getParcelableExtra("data", Intent::class.java)!!.action)
    status(false, "PERMISSION_DENIED")
    // With activity checking on, the projection request cannot be resolved, so the activity
    // finishes and reports PROJECTION_UNAVAILABLE.
    shadowOf(app).checkActivities(true)
    assertTrue(buildActivity(SystemAudioPermissionActivity::class.java).setup().get().isFinishing)
    idleMain()
    status(false, "PROJECTION_UNAVAILABLE")
  }

  @Test fun serviceFails() {
    listen()
    pipe.appendText("xy")
    // Without RECORD_AUDIO the service fails with RECORD_PERMISSION; with it, the empty data
    // intent gives NO_PROJECTION. The service stops itself either way.
    for ((grant, code) in listOf(false to "RECORD_PERMISSION", true to "NO_PROJECTION")) {
      if (grant) shadowOf(app).grantPermissions(RECORD_AUDIO)
      val i = Intent().putExtra("resultCode", RESULT_OK).putExtra("data", Intent())
      val s = buildService(SystemAudioCaptureService::class.java, i).create().startCommand(0, 1).get()
      idleMain()
      status(false, code)
      assertTrue(shadowOf(s).isStoppedBySelf)
    }
    // The pending "xy" bytes are emitted only once across both failures.
    assertEquals(listOf("xy"), chunks())
  }
}
