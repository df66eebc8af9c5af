/*
 * Receives decoded PCM from the audio pipeline, averages each frame's channels into one mono
 * float, and keeps the latest 1024 samples in a ring. flush records the stream format and clears
 * the ring, handleBuffer appends whole frames, and spectrum copies the ring out oldest-first and
 * passes it to MirrorPcmSpectrum. The ring and the format share one lock because buffers arrive on
 * the playback thread while spectrum is called from elsewhere.
 */
package com.torsabex.emonote.feature.mirror

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

class MirrorVoicePcmTap : TeeAudioProcessor.AudioBufferSink {
    private val lock = Any()
    private val ring = FloatArray(WINDOW_SIZE)
    private var writeIndex = 0
    /**
     * Count of valid samples, capped at the window size; below the cap the ring has not wrapped
     * yet.
     */
    private var sampleCount = 0
    private var channelCount = 1
    private var encoding = C.ENCODING_PCM_16BIT

    /**
     * Volatile because spectrum reads it outside the lock; flush keeps it at 1 or more.
     */
    @Volatile var sampleRate: Int = 44_100
        private set

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        synchronized(lock) {
            sampleRate = sampleRateHz.coerceAtLeast(1)
            this.channelCount = channelCount.coerceAtLeast(1)
            this.encoding = encoding
            ring.fill(0f)
            writeIndex = 0
            sampleCount = 0
        }
    }

    @OptIn(UnstableApi::class)
    override fun handleBuffer(buffer: ByteBuffer) {
        val source = buffer.asReadOnlyBuffer().order(ByteOrder.nativeOrder())
        synchronized(lock) {
            // Only whole frames are read: with stereo 16-bit, 4 bytes per frame, a 10-byte buffer
            // yields two mono samples.
            while (source.remaining() >= bytesPerFrame()) {
                var sum = 0f
                repeat(channelCount) { sum += readSample(source) }
                // Averaging keeps the mono value in -1..1 when each channel is in range.
                ring[writeIndex] = sum / channelCount
                writeIndex = (writeIndex + 1) % WINDOW_SIZE
                sampleCount = min(WINDOW_SIZE, sampleCount + 1)
            }
        }
    }

    fun spectrum(): FloatArray {
        val window = synchronized(lock) {
            FloatArray(WINDOW_SIZE).also { out ->
                val count = sampleCount
                // Before the ring fills, samples sit at 0 until count and are right-aligned after
                // leading zeros, so 100 samples land in out[924..1023]; once full, reading starts
                // at writeIndex, the oldest sample.
                val offset = WINDOW_SIZE - count
                val start = if (count == WINDOW_SIZE) writeIndex else 0
                for (i in 0 until count) out[offset + i] = ring[(start + i) % WINDOW_SIZE]
            }
        }
        return MirrorPcmSpectrum.analyze(window, sampleRate)
    }

    fun reset() = synchronized(lock) {
        ring.fill(0f)
        writeIndex = 0
        sampleCount = 0
    }

    @OptIn(UnstableApi::class)
    private fun bytesPerFrame(): Int = bytesPerSample() * channelCount

    @OptIn(UnstableApi::class)
    private fun bytesPerSample(): Int = when (encoding) {
        C.ENCODING_PCM_8BIT -> 1
        C.ENCODING_PCM_24BIT -> 3
        C.ENCODING_PCM_32BIT, C.ENCODING_PCM_FLOAT -> 4
        else -> 2
    }

    @OptIn(UnstableApi::class)
    private fun readSample(source: ByteBuffer): Float = when (encoding) {
        // 8-bit PCM is unsigned, so the midpoint 128 is shifted to zero before scaling.
        C.ENCODING_PCM_8BIT -> ((source.get().toInt() and 0xFF) - 128) / 128f
        C.ENCODING_PCM_24BIT -> {
            // Builds the little-endian 24-bit sample byte by byte; only the top byte is left
            // unmasked so its sign carries into the int.
            val value = (source.get().toInt() and 0xFF) or
                ((source.get().toInt() and 0xFF) shl 8) or
                (source.get().toInt() shl 16)
            value / 8_388_608f
        }
        C.ENCODING_PCM_32BIT -> source.int / 2_147_483_648f
        C.ENCODING_PCM_FLOAT -> source.float.coerceIn(-1f, 1f)
        else -> source.short / 32_768f
    }

    private companion object { const val WINDOW_SIZE = 1024 }
}
