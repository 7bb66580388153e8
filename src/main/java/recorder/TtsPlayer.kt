package recorder

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * TTS 재생. 서버가 보내는 Opus(48kHz 모노) 패킷을
 * MediaCodec으로 PCM 디코드하고, AudioTrack '스트리밍' 모드에 흘려
 * 받는 즉시 재생한다(인메모리 스트리밍).
 *
 * - 큐/마커/디코더는 단일 스케줄러 스레드에서만 다뤄 동기화 없음.
 * - AudioTrack write 는 별도 스레드로 (write 가 막혀도 스케줄러가
 *   막히지 않게).
 *
 * 마커 단조 성질: 디코드 오디오는 순서대로 재생되므로
 * playbackHeadPosition 이 마커 위치를 지나면 그 발화는 끝난 것. getPlaybackHeadPosition
 * 은 부호 없는 32비트 값으로 읽어 long 으로 비교한다.
 */
class TtsPlayer(private val emit: (event: String, payload: Map<String, Any>) -> Unit) {

    private class EndMarker(val id: String)

    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var generation = 0
    private var pumpTask: ScheduledFuture<*>? = null

    private var track: AudioTrack? = null
    private var pcmQueue = LinkedBlockingQueue<Any>()
    private val markers = ArrayList<Pair<String, Long>>() // id → 프레임 오프셋(종료 경계)
    private var residual = ByteArray(0)
    private var decoder: MediaCodec? = null
    private var ptsUs = 0L
    private var currentId: String? = null
    private var retiredId: String? = null // 취소된 발화 — 그 청크/종료 무시
    private val activeIds = ArrayList<String>() // 큐 내 발화 id 들 — 리셋 시 일괄 방출용
    @Volatile private var pendingCount = 0
    private var frameCount = 0   // 이번 발화에 들어온 Opus 패킷 수
    private var bytesQueued = 0L // 이번 발화 디코드되어 큐잉된 PCM 바이트

    /** 재생 중인 것을 모두 끊고 비운다(비동기). */
    fun clear() {
        scheduler.execute {
            reset()
        }
    }

    /** 위와 동일하나 완료까지 최대 2초 동기 대기. */
    fun clearAndWait() {
        try {
            // Timeouts and failures are swallowed, so this can return after 2 s before reset has
            // run.
            scheduler.submit { reset() }.get(2, TimeUnit.SECONDS)
        } catch (_: Exception) {}
    }

    /** clearAndWait 후 스케줄러 스레드를 끝낸다. 이후로는 쓰지 않는다. */
    fun release() {
        clearAndWait()
        scheduler.shutdown()
    }

    private fun reset() {
        generation++
        pumpTask?.cancel(false)
        pumpTask = null
        pcmQueue.clear()
        track?.let {
            try { it.pause(); it.flush() } catch (_: Exception) {}
            it.release()
        }
        track = null
        markers.clear()
        pendingCount = 0
        releaseDecoder()
        retiredId = currentId // in-flight 발화 취소: 도착 청크/ttsEnd 무시
        currentId = null
        residual = ByteArray(0)
        // 큐에 남은 발화들 포함, 활성 id 전부에 ttsEnd(dropped) 일괄 방출
        val drop = activeIds.toList(); activeIds.clear()
        for (id in drop) emit("ttsEnd", mapOf("id" to id, "dropped" to true))
    }

    /**
     * Read by the writer thread. Padding needs the same generation and at least one pending
     * utterance.
     */
    private fun isCurrent(gen: Int) = gen == generation && pendingCount > 0

    fun enqueueAudio(id: String, bytes: ByteArray) {
        scheduler.execute {
            if (id == retiredId) return@execute // 취소된 발화 오디오는 무시
            // 새 발화 시작: 트랙을 준비하고 디코더를 새로 만든다.
            if (id != currentId) {
                // Retiring the id drops its later chunks, and its endUtterance clears retiredId
                // without a second ttsEnd.
                if (!startTrack()) { // 트랙 준비 실패: 이 id 의 이후 청크/종료는 무시
                    retiredId = id
                    emit("ttsEnd", mapOf("id" to id, "dropped" to true, "failed" to "engine_start"))
                    return@execute
                }
                currentId = id
                residual = ByteArray(0)
                frameCount = 0; bytesQueued = 0L
                releaseDecoder()
                decoder = createDecoder()
                activeIds.add(id) // 큐 내 발화 등록 — 재생 완료/클리어 시 방출 대상
                pendingCount = activeIds.size
            }
            residual += bytes
            // 프레이밍: 2바이트 빅엔디언 길이 + Opus 패킷. 잘린 끝은 residual 에 남긴다.
            val packets = ArrayList<ByteArray>()
            var off = 0
            while (residual.size - off >= 2) {
                // Big-endian length prefix: bytes 0x01 0x2C give a 300-byte packet, and the
                // largest possible packet is 65535 bytes.
                val len = ((residual[off].toInt() and 0xFF) shl 8) or (residual[off + 1].toInt() and 0xFF)
                // A packet that is cut off stays in residual until the next chunk completes it.
                if (residual.size - off - 2 < len) break
                packets.add(residual.copyOfRange(off + 2, off + 2 + len))
                off += 2 + len
            }
            residual = residual.copyOfRange(off, residual.size)
            frameCount += packets.size
            if (packets.isNotEmpty()) {
                val pcm = decodeFrames(packets, endOfStream = false)
                enqueuePcm(pcm)
            }
        }
    }

    fun endUtterance(id: String) {
        scheduler.execute {
            if (id == retiredId) { retiredId = null; return@execute } // canceled utterance: 종료 미전파
            if (id != currentId) return@execute // 재생한 적 없는 id — 밀어넣지 않음
            // 발화 경계 — 디코더에 남은 분을 마저 밀어넣고 EndMarker.
            val pcm = decodeFrames(emptyList(), endOfStream = true)
            enqueuePcm(pcm)
            releaseDecoder()
            currentId = null
            residual = ByteArray(0)
            // Packets came in but no PCM came out, for example when there is no decoder, so report
            // a failure because no marker would ever be passed.
            if (frameCount > 0 && bytesQueued == 0L) {
                // 패킷을 받았는데 PCM 이 안 나옴(코덱 미가용/디코드 실패) — EndMarker 없이
                // 실패로 종료 알림.
                activeIds.remove(id)
                emit("ttsEnd", mapOf("id" to id, "dropped" to true, "failed" to "decode"))
                return@execute
            }
            // The EndMarker is queued after the utterance's final PCM, so the writer sees it only
            // after all of that audio is written.
            pcmQueue.put(EndMarker(id))
        }
    }

    private fun createDecoder(): MediaCodec? {
        return try {
            val format = MediaFormat.createAudioFormat("audio/opus", 48_000, 1)
            format.setByteBuffer("csd-0", opusHead())
            // csd-1 and csd-2 are 8-byte little-endian nanosecond values: 80,000,000 ns is 80 ms
            // of pre-roll.
            format.setByteBuffer("csd-1", longToBuffer(0L)) // 코덱 지연(ns)
            format.setByteBuffer("csd-2", longToBuffer(80_000_000L)) // seek pre-roll(ns)
            ptsUs = 0L
            MediaCodec.createDecoderByType("audio/opus").apply {
                configure(format, null, null, 0)
                start()
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun releaseDecoder() {
        decoder?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        decoder = null
    }

    /**
     * Opus 패킷들을 넣고 디코드. endOfStream=true 면 EOS 넣고 끝까지 drain.
     * @return 디코드된 16-bit LE PCM 48kHz 모노 바이트.
     */
    private fun decodeFrames(packets: List<ByteArray>, endOfStream: Boolean): ByteArray {
        val c = decoder ?: return ByteArray(0)
        val out = java.io.ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        try {
            for (p in packets) {
                var inIx = c.dequeueInputBuffer(10_000)
                // When no input buffer is free, drain output to free codec space before trying
                // again.
                while (inIx < 0) {
                    drainOutput(c, info, out, 0)
                    inIx = c.dequeueInputBuffer(10_000)
                }
                val ib = c.getInputBuffer(inIx)!!
                ib.clear()
                ib.put(p)
                // 패킷당 pts 를 전진시켜 단조 증가를 유지.
                c.queueInputBuffer(inIx, 0, p.size, ptsUs, 0)
                // Each packet is taken as 20 ms, so after 50 packets ptsUs is 1,000,000.
                ptsUs += 20_000L // 20ms 프레임
                drainOutput(c, info, out, 0)
            }
            if (endOfStream) {
                val inIx = c.dequeueInputBuffer(50_000)
                if (inIx >= 0) {
                    c.queueInputBuffer(inIx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    var spins = 0
                    // Wait for the EOS output at most 10 times, 20 ms each, so about 200 ms.
                    while (spins++ < 10) {
                        if (drainOutput(c, info, out, 20_000)) break
                    }
                }
            }
        } catch (e: Exception) {
        }
        return out.toByteArray()
    }

    /** 나온 출력을 모두 out 에 옮긴다. EOS 를 만나면 true. */
    private fun drainOutput(
        c: MediaCodec, info: MediaCodec.BufferInfo,
        out: java.io.ByteArrayOutputStream, timeoutUs: Long
    ): Boolean {
        while (true) {
            val ix = c.dequeueOutputBuffer(info, timeoutUs)
            if (ix < 0) return false
            if (info.size > 0) {
                val ob = c.getOutputBuffer(ix)!!
                val b = ByteArray(info.size)
                ob.position(info.offset)
                ob.get(b)
                out.write(b)
            }
            c.releaseOutputBuffer(ix, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
        }
    }

    /** 스케줄러 스레드에서 호출. PCM 큐잉 + 바이트 수 누적. */
    private fun enqueuePcm(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        bytesQueued += pcm.size
        pcmQueue.put(pcm)
    }

    private fun startTrack(): Boolean {
        // Reuse a track that is still playing. Otherwise reset, which drops every active id and
        // retires the current one, before building a new track.
        track?.takeIf { it.state == AudioTrack.STATE_INITIALIZED && it.playState == AudioTrack.PLAYSTATE_PLAYING }?.let { return true }
        reset()
        // getMinBufferSize/build 가 throw 할 수 있어 감싸고, 실패 시 false 반환.
        val t = try {
            val minBuf = AudioTrack.getMinBufferSize(48_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(48_000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(minBuf, 9600)) // ≥100ms 지터 흡수
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (e: Exception) {
            return false // AudioTrack 생성 실패 — 상위에서 재생 포기
        }
        if (t.state != AudioTrack.STATE_INITIALIZED) {
            t.release()
            return false
        }
        try {
            t.play()
        } catch (e: Exception) {
            t.release()
            return false
        }
        track = t
        // 준비 성공 후에만 write 스레드 기동.
        val queue = LinkedBlockingQueue<Any>()
        // Each track gets its own queue, so a stale writer can only drain the queue it was started
        // with.
        pcmQueue = queue
        startWriter(t, queue, generation)
        // 재생 헤드 폴링으로 종료 판정.
        pumpTask = scheduler.scheduleWithFixedDelay({ pollPlayback() },
            40, 40, TimeUnit.MILLISECONDS)
        return true
    }

    /** 스케줄러 40ms: 재생 헤드가 마커를 지났으면 ttsEnd. */
    private fun pollPlayback() {
        val t = track ?: return
        pendingCount = activeIds.size // 큐 내 발화 수
        if (markers.isEmpty()) return
        // playbackHeadPosition is a signed int that wraps, so mask it to unsigned: a raw -1 reads
        // as 4294967295 and still compares as past earlier markers.
        val head = t.playbackHeadPosition.toLong() and 0xFFFFFFFFL
        val passed = markers.filter { head >= it.second }
        if (passed.isEmpty()) return
        markers.removeAll(passed)
        for ((id, _) in passed) {
            activeIds.remove(id)
            emit("ttsEnd", mapOf("id" to id))
        }
        pendingCount = activeIds.size
    }

    // AudioTrack.write 는 블로킹이라 전용 스레드에서 큐를 비운다.
    private fun startWriter(t: AudioTrack, queue: LinkedBlockingQueue<Any>, gen: Int) {
        Thread({
            // 3840 bytes is 1920 frames, or 40 ms, which matches the 40 ms poll timeout.
            val silence = ByteArray(3840) // ~40ms 무음
            var writtenFrames = 0L // 이 트랙에 write 한 총 프레임 수(writer 스레드 전용, getPlaybackHeadPosition 과 같은 단위)
            try {
                while (true) {
                    when (val item = queue.poll(40, TimeUnit.MILLISECONDS)) {
                        is ByteArray -> writtenFrames += writePcm(t, item)
                        is EndMarker -> {
                            // The marker offset is the total frames written before the EndMarker,
                            // counting silence padding, so it matches the head position at which
                            // this utterance's last sample has played.
                            val frames = writtenFrames
                            // Add the marker on the scheduler thread, and only if no reset has
                            // happened since, so a stale writer never adds offsets from an old
                            // track to the current markers.
                            scheduler.execute { if (gen == generation) markers.add(item.id to frames) }
                        }
                        null -> {
                            // Silence is written only while an utterance is pending, and counted
                            // in writtenFrames, so later marker offsets stay aligned with the head
                            // position.
                            if (isCurrent(gen)) writtenFrames += writePcm(t, silence)
                        }
                    }
                    // reset bumps generation after each item, so a writer for a released track
                    // exits here; a failed write also ends it through the catch.
                    if (gen != generation) return@Thread // 세대가 바뀌면(reset) 종료
                }
            } catch (_: Exception) {}
        }, "valratra-tts-writer").start()
    }

    /** 트랙에 쓴 프레임 수(16-bit 모노 → 2바이트/프레임)를 반환. */
    private fun writePcm(t: AudioTrack, bytes: ByteArray): Long {
        val n = t.write(bytes, 0, bytes.size)
        if (n < 0) throw IllegalStateException("AudioTrack.write $n")
        // 16-bit mono uses 2 bytes per frame, so 3840 bytes is 1920 frames.
        return n / 2L
    }

    companion object {
        private fun longToBuffer(value: Long): ByteBuffer =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).apply { flip() }

        /** OpusHead: 버전 1, 모노, pre-skip 0, 입력 24kHz, 게인 0, 매핑 패밀리 0. */
        private fun opusHead(): ByteBuffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("OpusHead".toByteArray())
            put(1.toByte())
            put(1.toByte())
            putShort(0)
            putInt(24_000)
            putShort(0)
            put(0.toByte())
            flip()
        }
    }

}
