/*
 * Bridges Android system-audio capture to JavaScript as an Expo module. startListening empties a
 * PCM file in filesDir, registers a broadcast receiver and a 50 ms main-looper poll, then opens
 * SystemAudioPermissionActivity. The capture service appends raw PCM to that file. The poll and
 * the receiver's broadcasts both call sendPendingAudio, which emits only the bytes past readOffset
 * as base64 onSystemAudioData events. stopListening sends a stop intent, tears down the poll and
 * receiver, and flushes what remains, while exportRecordingWav wraps the whole file as WAV.
 */
package expo.modules.systemaudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.RandomAccessFile

import wav.WavUtils

class SystemAudioModule : Module() {
    /**
     * The poll is posted on the main looper, the same thread that delivers broadcasts to a
     * receiver registered without a handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pollTask: Runnable? = null
    private var listening = false
    private var capturing = false
    /**
     * Byte position in the pipe file up to which audio has already been emitted; reset to 0
     * whenever a session starts or stops.
     */
    private var readOffset = 0L
    private var receiverRegistered = false

    override fun definition() = ModuleDefinition {
        Name("ExpoSystemAudio")
        Events("onSystemAudioData", "onBroadcastStatus")

        Function("startListening") { startCapture() }
        Function("stopListening") { stopCapture() }

        // Reads the entire pipe, not just the unsent tail, and returns null when there is no
        // context or the file is missing or empty.
        Function("exportRecordingWav") {
            val context = appContext.reactContext ?: return@Function null
            val pipe = File(context.filesDir, PCM_PIPE_FILE)
            if (!pipe.exists() || pipe.length() == 0L) return@Function null

            val pcm = pipe.readBytes()
            val wav = WavUtils.toWav(pcm, SAMPLE_RATE, CHANNEL_COUNT, SAMPLE_BITS)

            val exportFile = File(context.cacheDir, "system_audio_${System.currentTimeMillis()}.wav")
            exportFile.writeBytes(wav)
            "file://${exportFile.absolutePath}"
        }

        Function("isListening") { listening }
        // True if a status broadcast reported capture as active or the service itself reports it.
        Function("isBroadcastActive") { capturing || SystemAudioCaptureService.isCaptureActive }
        Function("isSystemAudioSupported") { true }
        // The Boolean argument is ignored, so this behaves exactly like startListening.
        Function("showBroadcastPicker") { _: Boolean ->
            startCapture()
        }

        OnDestroy {
            stopCapture()
        }
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            when (action) {
                ACTION_STATUS_CHANGED -> {
                    val isActive = intent.getBooleanExtra("isActive", false)
                    capturing = isActive
                    sendEvent(
                        "onBroadcastStatus",
                        mapOf(
                            "isActive" to isActive,
                            "errorCode" to intent.getStringExtra("errorCode")
                        )
                    )
                    // On stop, the last appended bytes are flushed; on start, reading restarts at
                    // byte 0 of the pipe.
                    if (!isActive) {
                        sendPendingAudio()
                    } else {
                        readOffset = 0L
                    }
                }
                ACTION_AUDIO_DATA -> sendPendingAudio()
            }
        }
    }

    private fun startCapture() {
        // Clears a stale listening flag left after the service stopped, so the early return below
        // does not block a restart.
        if (listening && !SystemAudioCaptureService.isCaptureActive) {
            listening = false
            capturing = false
        }
        if (listening) return

        // Attaches to an already running capture without emptying the file or opening the
        // permission activity again, and keeps readOffset.
        if (SystemAudioCaptureService.isCaptureActive) {
            listening = true
            capturing = true
            registerStatusReceiver()
            startPolling()
            sendEvent(
                "onBroadcastStatus",
                mapOf("isActive" to true, "errorCode" to null)
            )
            return
        }

        listening = true
        capturing = false
        readOffset = 0L

        // Start from an empty pipe file; the capture service appends raw PCM to it.
        val context = appContext.reactContext
        val pipe = File(context?.filesDir, PCM_PIPE_FILE)
        pipe.parentFile?.mkdirs()
        pipe.writeBytes(byteArrayOf())

        registerStatusReceiver()
        startPolling()

        val activity = appContext.currentActivity
        // listening is cleared, and the poll and receiver stopped, so a later call can try again.
        if (activity == null) {
            sendEvent(
                "onBroadcastStatus",
                mapOf("isActive" to false, "errorCode" to "NO_ACTIVITY")
            )
            listening = false
            stopPolling()
            unregisterStatusReceiver()
            return
        }

        activity.startActivity(
            Intent(activity, SystemAudioPermissionActivity::class.java)
        )
    }

    private fun stopCapture() {
        // Returns early only when neither this module nor the service is active, so a running
        // service still receives the stop request.
        if (!listening && !SystemAudioCaptureService.isCaptureActive) return
        listening = false
        val context = appContext.reactContext
        if (context != null) {
            val stopIntent = Intent(context, SystemAudioCaptureService::class.java).apply {
                action = ACTION_STOP_CAPTURE
            }
            context.startService(stopIntent)
        }
        stopPolling()
        unregisterStatusReceiver()
        // Runs after the poll and receiver are gone, so the final bytes are emitted once before
        // the offset is reset.
        sendPendingAudio()
        readOffset = 0L
        capturing = false
    }

    private fun startPolling() {
        // Prevents a second self-reposting chain; each run queues the next one 50 ms later until
        // removeCallbacks.
        if (pollTask != null) return
        pollTask = object : Runnable {
            override fun run() {
                sendPendingAudio()
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
        handler.postDelayed(pollTask!!, POLL_INTERVAL_MS)
    }

    private fun stopPolling() {
        pollTask?.let { handler.removeCallbacks(it) }
        pollTask = null
    }

    // Emits the PCM bytes appended to the pipe file since the last read.
    private fun sendPendingAudio() {
        val context = appContext.reactContext ?: return
        val pipe = File(context.filesDir, PCM_PIPE_FILE)
        if (!pipe.exists()) return

        RandomAccessFile(pipe, "r").use { file ->
            val length = file.length()
            // Nothing new has been appended since the last read.
            if (length <= readOffset) return
            file.seek(readOffset)
            // At 32000 bytes per second, one 50 ms poll usually reads about 1600 bytes.
            val size = (length - readOffset).toInt()
            val buffer = ByteArray(size)
            file.readFully(buffer)
            // Uses the length seen at this read, so bytes appended after length() was taken are
            // picked up on the next call.
            readOffset = length

            if (size == 0) return
            sendEvent(
                "onSystemAudioData",
                mapOf(
                    "data" to Base64.encodeToString(buffer, Base64.NO_WRAP),
                    "byteLength" to size
                )
            )
        }
    }

    private fun registerStatusReceiver() {
        // The flag pairs register with unregister so the receiver is registered at most once.
        if (receiverRegistered) return
        val context = appContext.reactContext ?: return
        val filter = IntentFilter().apply {
            addAction(ACTION_STATUS_CHANGED)
            addAction(ACTION_AUDIO_DATA)
        }
        // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                statusReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(statusReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterStatusReceiver() {
        if (!receiverRegistered) return
        val context = appContext.reactContext ?: return
        // Errors from unregistering are swallowed, and the flag is cleared either way.
        runCatching {
            context.unregisterReceiver(statusReceiver)
        }
        receiverRegistered = false
    }

    companion object {
        internal const val PCM_PIPE_FILE = "system_audio_pipe.pcm"
        /**
         * The capture format is 16000 Hz, mono, 16-bit, which is 32000 bytes per second, so a
         * 64000-byte pipe exports as 2 seconds.
         */
        internal const val SAMPLE_RATE = 16000
        internal const val CHANNEL_COUNT = 1
        internal const val SAMPLE_BITS = 16
        private const val POLL_INTERVAL_MS = 50L

        /**
         * These action strings must match the ones the capture service broadcasts and handles.
         */
        internal const val ACTION_AUDIO_DATA = "com.valratra.systemaudio.AUDIO_DATA"
        internal const val ACTION_STATUS_CHANGED = "com.valratra.systemaudio.STATUS_CHANGED"
        internal const val ACTION_STOP_CAPTURE = "com.valratra.systemaudio.STOP_CAPTURE"
    }
}
