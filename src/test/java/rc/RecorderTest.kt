package rc

import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.media.AudioDeviceInfo.*
import android.media.AudioManager
import android.util.Base64
import expo.modules.lecsyncrecorder.RecorderService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import testsupport.module

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
  private val app = RuntimeEnvironment.getApplication()
  private val m = module("ValratraRecorder")
  private val events = java.util.Collections.synchronizedList(ArrayList<Pair<String, Map<String, Any?>>>())

  @Before fun listen() = listOf("audio", "state", "ttsEnd").forEach { e -> m.addListener(e) { events += e to it!! } }

  private fun ev(e: String) = synchronized(events) { events.filter { it.first == e }.map { it.second } }
  private fun await(e: String, n: Int): List<Map<String, Any?>> {
    val end = System.currentTimeMillis() + 5000
    while (ev(e).size < n) { check(System.currentTimeMillis() < end) { "no $e: $events" }; Thread.sleep(10) }
    return ev(e)
  }
  private fun start(o: Map<String, Any?> = emptyMap()) = m.callAsync("start", o)
  private fun frame(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte()) + ByteArray(n) { 1 }

  @Test fun idle() {
    assertEquals(true, m.property("supportsTtsStream"))
    assertEquals(mapOf("state" to "idle", "runId" to null), m.call("status"))
  }

  @Test fun startRefused() {
    assertEquals("PERMISSION_DENIED", start().rejectionCode)
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    assertEquals("INIT_FAILED", start(mapOf("sampleRate" to 1.0)).rejectionCode)
    assertTrue(start().value is Map<*, *>)
    assertEquals("ALREADY_RUNNING", start().rejectionCode)
    m.callAsync("stop")
  }

  @Test fun run() {
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(b: ByteArray, o: Int, n: Int, blocking: Boolean): Int {
          Thread.sleep(5); b.fill(7, o, o + n); return n
        }
      }
    }
    val id = (start().value as Map<*, *>)["runId"]
    assertEquals(RecorderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    val a = await("audio", 1)[0]
    assertEquals(id, a["runId"])
    assertEquals(3200, a["byteLength"])
    assertArrayEquals(ByteArray(3200) { 7 }, Base64.decode(a["data"] as String, 0))
    m.callAsync("pause")
    assertEquals(mapOf("state" to "paused", "runId" to id), m.call("status"))
    m.callAsync("resume")
    assertEquals(id, (m.callAsync("stop").value as Map<*, *>)["runId"])
    assertEquals(listOf("recording", "paused", "recording", "idle"), ev("state").map { it["state"] })
    assertEquals(mapOf("state" to "idle", "runId" to null), m.call("status"))
    assertNotNull(shadowOf(app).nextStoppedService)
    assertNotEquals(id, (start().value as Map<*, *>)["runId"])
    m.callAsync("stop")
  }

  @Test fun route() {
    val am = shadowOf(app.getSystemService(AudioManager::class.java))
    fun d(vararg t: Int) = t.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
    am.setInputDevices(d(TYPE_USB_HEADSET, TYPE_WIRED_HEADSET))
    am.setOutputDevices(d(TYPE_BUILTIN_SPEAKER, TYPE_BLUETOOTH_A2DP, TYPE_HDMI))
    val r = m.call("audioRoute") as Map<*, *>
    fun types(k: String) = (r[k] as List<*>).map { (it as Map<*, *>)["type"] }
    assertEquals(listOf("usb", "wired"), types("inputs"))
    assertEquals(listOf("builtIn", "bluetooth", "other"), types("outputs"))
  }

  @Test fun ttsPlayed() {
    val sizes = java.util.Collections.synchronizedList(ArrayList<Int>())
    ShadowMediaCodec.addDecoder("audio/opus", ShadowMediaCodec.CodecConfig(400, 2000) { i, o ->
      if (i.hasRemaining()) sizes += i.remaining()
      o.put(ByteArray(i.remaining() * 4))
    })
    val before = Thread.getAllStackTraces().keys
    val a = frame(300) + frame(10)
    m.call("ttsAppend", "a", a.copyOf(3))
    m.call("ttsAppend", "a", a.copyOfRange(3, a.size))
    m.call("ttsFinish", "a")
    m.call("ttsAppend", "b", frame(5))
    m.call("ttsFinish", "b")
    assertEquals(listOf(mapOf("id" to "a"), mapOf("id" to "b")), await("ttsEnd", 2))
    assertEquals(listOf(300, 10, 5), sizes)
    val tts = Thread.getAllStackTraces().keys - before
    testsupport.host().destroy()
    tts.forEach { it.join(2000); assertFalse(it.name, it.isAlive) }
  }

  @Test fun ttsDropped() {
    ShadowMediaCodec.addDecoder("audio/opus", ShadowMediaCodec.CodecConfig(400, 2000) { i, _ -> i.position(i.limit()) })
    m.call("ttsAppend", "x", frame(4))
    m.call("ttsFinish", "x")
    assertEquals(mapOf("id" to "x", "dropped" to true, "failed" to "decode"), await("ttsEnd", 1)[0])
    m.call("ttsAppend", "y", frame(4))
    m.call("ttsStop")
    assertEquals(mapOf("id" to "y", "dropped" to true), await("ttsEnd", 2)[1])
    ShadowAudioTrack.enableIllegalStateOnPlay(true)
    m.call("ttsAppend", "z", frame(4))
    m.call("ttsFinish", "z")
    assertEquals(mapOf("id" to "z", "dropped" to true, "failed" to "engine_start"), await("ttsEnd", 3)[2])
  }

  @Test fun service() {
    val c = Robolectric.buildService(RecorderService::class.java).create().startCommand(0, 1)
    val s = shadowOf(c.get())
    assertEquals("Recording", s.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    val lock = ShadowPowerManager.getLatestWakeLock()
    c.startCommand(0, 2)
    assertSame(lock, ShadowPowerManager.getLatestWakeLock())
    assertEquals(1, shadowOf(lock).timesHeld)
    c.destroy()
    assertFalse(lock.isHeld)
  }
}
