/*
 * Exposes an Expo module that lets JavaScript drive an audio recorder and stream text-to-speech
 * audio for playback. Both the recorder and the TTS player are created on first use, and each one
 * forwards its events to JavaScript through sendEvent. The recorder's asynchronous calls settle
 * their promises from callbacks. The status and destroy paths read the recorder field directly, so
 * they never create a recorder.
 */
package rc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import expo.modules.kotlin.typedarray.TypedArray

import recorder.TtsPlayer

class RecorderModule : Module() {
  /**
   * Stays null until the recorder getter first succeeds.
   */
  private var createdRecorder: AudioRecorder? = null
  private val ttsPlayer by lazy { createTtsPlayer() }

  // Created on first use from the application context and reused afterwards.
  private val recorder: AudioRecorder
    get() = createdRecorder ?: run {
      // When the React context is gone the getter throws, nothing is cached, and the next access
      // tries again.
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("no react context")
      AudioRecorder(context) { name, body -> sendEvent(name, body) }.also { createdRecorder = it }
    }

  private fun deviceToMap(info: AudioDeviceInfo): Map<String, Any?> {
    // Groups platform device types into five categories: a USB headset becomes "usb", and any
    // unlisted type becomes "other".
    val typeStr = when (info.type) {
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
      AudioDeviceInfo.TYPE_BUILTIN_MIC,
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "builtIn"
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_LINE_ANALOG,
      AudioDeviceInfo.TYPE_LINE_DIGITAL -> "wired"
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_USB_DEVICE,
      AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usb"
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
      AudioDeviceInfo.TYPE_BLE_HEADSET,
      AudioDeviceInfo.TYPE_BLE_SPEAKER,
      AudioDeviceInfo.TYPE_BLE_BROADCAST -> "bluetooth"
      else -> "other"
    }
    return mapOf(
      "id" to info.id.toString(),
      "name" to info.productName.toString(),
      "type" to typeStr
    )
  }

  override fun definition() = ModuleDefinition {
    Name("ValratraRecorder")

    Events("audio", "state", "warning", "error", "ttsEnd")

    Property("supportsTtsStream") {
      true
    }

    Function("ttsAppend") { text: String, data: TypedArray ->
      val bytes = ByteArray(data.byteLength)
      data.read(bytes, 0, bytes.size)
      ttsPlayer.enqueueAudio(text, bytes)
    }

    Function("ttsFinish") { text: String ->
      ttsPlayer.endUtterance(text)
    }

    Function("ttsStop") {
      ttsPlayer.clear()
    }

    AsyncFunction("start") { options: Map<String, Any?>, promise: Promise ->
      recorder.start(options, { map -> promise.resolve(map) }, { code, msg -> promise.reject(code, msg, null) })
    }

    AsyncFunction("stop") { promise: Promise ->
      recorder.stop { map -> promise.resolve(map) }
    }

    AsyncFunction("pause") { promise: Promise ->
      recorder.pause { promise.resolve(null) }
    }

    AsyncFunction("resume") { promise: Promise ->
      recorder.resume { promise.resolve(null) }
    }

    Function("status") {
      // Reports idle with a null runId when no recorder exists yet.
      createdRecorder?.status() ?: mapOf("state" to "idle", "runId" to null)
    }

    Function("audioRoute") {
      val am = appContext.reactContext
        ?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        ?: return@Function mapOf("inputs" to emptyList<Map<String, Any?>>(), "outputs" to emptyList<Map<String, Any?>>())
      val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS).map { deviceToMap(it) }
      val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { deviceToMap(it) }
      mapOf("inputs" to inputs, "outputs" to outputs)
    }

    OnDestroy {
      createdRecorder?.release()
      ttsPlayer.release()
    }
  }

  private fun createTtsPlayer(): TtsPlayer {
    return TtsPlayer { name, body -> sendEvent(name, body) }
  }
}
