package rc

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64

import androidx.core.content.ContextCompat

import expo.modules.lecsyncrecorder.RecorderService

import java.util.UUID

/**
 * Records 16-bit mono PCM from the microphone and emits it as "audio" events, keeping
 * RecorderService in the foreground while a run is going. States: idle → recording ⇄ paused → idle.
 */
class AudioRecorder(
  private val context: Context,
  private val emit: (String, Map<String, Any?>) -> Unit
) {
  private inner class Run(val id: String, val record: AudioRecord, val rate: Int, val chunk: Int) {
    val thread = Thread({ readLoop(this) }, "AudioRecorder")
    var bytes = 0L
  }

  private val lock = Object()
  // The run going now (null when idle); guarded by lock, as is paused.
  private var current: Run? = null
  private var paused = false

  fun start(
    options: Map<String, Any?>,
    resolve: (Map<String, Any?>) -> Unit,
    reject: (String, String) -> Unit
  ) {
    val run = synchronized(lock) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
      ) return reject("PERMISSION_DENIED", "RECORD_AUDIO permission not granted")
      if (current != null) return reject("ALREADY_RUNNING", "a recording is already running")
      val rate = (options["sampleRate"] as? Number)?.toInt() ?: DEFAULT_SAMPLE_RATE
      // Reads are 100 ms chunks; the record's own buffer holds at least two of them.
      val chunk = rate / 10 * 2
      val minSize = AudioRecord.getMinBufferSize(rate, CHANNEL, ENCODING)
      val record = runCatching {
        AudioRecord(MediaRecorder.AudioSource.MIC, rate, CHANNEL, ENCODING, maxOf(minSize, chunk * 2))
      }.getOrNull()
      if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
        record?.release()
        return reject("INIT_FAILED", "AudioRecord could not be initialised")
      }
      ContextCompat.startForegroundService(context, Intent(context, RecorderService::class.java))
      record.startRecording()
      paused = false
      Run(UUID.randomUUID().toString(), record, rate, chunk).also { current = it }
    }
    emit("state", mapOf("state" to "recording", "runId" to run.id))
    run.thread.start()
    resolve(mapOf("runId" to run.id, "sampleRate" to run.rate))
  }

  fun stop(resolve: (Map<String, Any?>) -> Unit) {
    val run = detach() ?: return resolve(mapOf("runId" to null, "bytes" to 0L))
    finish(run, quiet = false)
    resolve(mapOf("runId" to run.id, "bytes" to run.bytes))
  }

  fun pause(done: () -> Unit) {
    val id = synchronized(lock) {
      current?.takeIf { !paused }?.let {
        paused = true
        it.record.stop()
        it.id
      }
    }
    if (id != null) emit("state", mapOf("state" to "paused", "runId" to id))
    done()
  }

  fun resume(done: () -> Unit) {
    val id = synchronized(lock) {
      current?.takeIf { paused }?.let {
        it.record.startRecording()
        paused = false
        lock.notifyAll()
        it.id
      }
    }
    if (id != null) emit("state", mapOf("state" to "recording", "runId" to id))
    done()
  }

  fun status(): Map<String, Any?> = synchronized(lock) {
    val state = when {
      current == null -> "idle"
      paused -> "paused"
      else -> "recording"
    }
    mapOf("state" to state, "runId" to current?.id)
  }

  fun release() {
    detach()?.let { finish(it, quiet = true) }
  }

  // Takes the current run out of the recorder; whoever gets it non-null tears it down.
  private fun detach(): Run? = synchronized(lock) {
    current.also {
      current = null
      paused = false
      lock.notifyAll()
    }
  }

  private fun finish(run: Run, quiet: Boolean) {
    // stop() also ends a blocking read, so the reader sees the run is over and exits.
    run.record.stop()
    if (Thread.currentThread() !== run.thread) run.thread.join()
    run.record.release()
    // A run started meanwhile keeps the service.
    synchronized(lock) {
      if (current == null) context.stopService(Intent(context, RecorderService::class.java))
    }
    if (!quiet) emit("state", mapOf("state" to "idle", "runId" to run.id))
  }

  private fun readLoop(run: Run) {
    val buffer = ByteArray(run.chunk)
    while (true) {
      synchronized(lock) {
        while (current === run && paused) lock.wait()
        if (current !== run) return
      }
      val n = try {
        run.record.read(buffer, 0, buffer.size)
      } catch (_: Exception) {
        AudioRecord.ERROR_DEAD_OBJECT
      }
      // Chunks read before a pause are kept; errors while paused or stopping are not reported.
      val event = synchronized(lock) {
        when {
          current !== run -> return
          n > 0 -> "audio".also { run.bytes += n }
          n == 0 || paused -> null
          n == AudioRecord.ERROR_DEAD_OBJECT || n == AudioRecord.ERROR_INVALID_OPERATION ->
            "error".also { current = null }
          else -> "warning"
        }
      }
      when (event) {
        "audio" -> emit("audio", mapOf(
          "runId" to run.id,
          "data" to Base64.encodeToString(buffer, 0, n, Base64.NO_WRAP),
          "byteLength" to n
        ))
        "warning" -> emit("warning", mapOf("runId" to run.id, "code" to n, "message" to "read returned $n"))
        "error" -> {
          emit("error", mapOf("runId" to run.id, "code" to n, "message" to "read failed ($n)"))
          finish(run, quiet = false)
          return
        }
        null -> if (n == 0) Thread.sleep(10)
      }
    }
  }

  private companion object {
    const val DEFAULT_SAMPLE_RATE = 16000
    const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
    const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
  }
}
