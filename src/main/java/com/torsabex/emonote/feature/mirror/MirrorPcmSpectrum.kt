/*
 * Turns the newest 1024 samples of a buffer into 128 loudness bins. It applies a Hann window and
 * right-aligns the data, runs an in-place radix-2 FFT, then converts each of the lowest 128
 * frequency bins to decibels and maps -100..-30 dB linearly onto 0..1.
 */
package com.torsabex.emonote.feature.mirror

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 对一段音频采样做 1024 点 FFT，输出 128 个归一化频率 bin（每个 0..1）。
 */
object MirrorPcmSpectrum {
    private const val FFT_SIZE = 1024
    private const val OUTPUT_BINS = 128
    private const val MIN_DB = -100.0
    private const val MAX_DB = -30.0
    /** 幅度下限——防 `log(0) = -inf` */
    private const val FLOOR_MAGNITUDE = 1e-12

    /**
     * @param samples 浮点采样
     * @param sampleRate 采样率；<= 0 时返回全零
     * @return 128 个 0..1 归一化频率 bin
     */
    fun analyze(samples: FloatArray, sampleRate: Int): FloatArray {
        // sampleRate is only checked here and plays no other part in the result.
        if (samples.isEmpty() || sampleRate <= 0) return FloatArray(OUTPUT_BINS) { 0f }
        val real = DoubleArray(FFT_SIZE)
        val imag = DoubleArray(FFT_SIZE)
        // 取尾部 1024 sample + 右对齐（如不足就前面补零）
        val start = (samples.size - FFT_SIZE).coerceAtLeast(0)
        val count = minOf(samples.size, FFT_SIZE)
        // Example: 600 samples give start 0, count 600 and offset 424, so real[424..1023] hold
        // them and the front stays zero, while 3000 samples give start 1976 and offset 0.
        val offset = FFT_SIZE - count
        // Hann 窗
        for (i in 0 until count) {
            val sample = samples[start + i].toDouble()
            // The window is indexed by the frame position offset+i rather than i, so a short input
            // is shaped by the later part of the Hann curve.
            val window = 0.5 - 0.5 * cos(2 * PI * (offset + i) / (FFT_SIZE - 1))
            real[offset + i] = sample * window
        }
        // iterative Cooley-Tukey radix-2 FFT
        fft(real, imag)
        val bins = FloatArray(OUTPUT_BINS)
        for (bin in 0 until OUTPUT_BINS) {
            val r = real[bin]
            val im = imag[bin]
            val magnitude = sqrt(r * r + im * im) / FFT_SIZE
            bins[bin] = if (magnitude <= FLOOR_MAGNITUDE) 0f
            else {
                val db = 20.0 * ln(magnitude) / ln(10.0)
                // Example: a magnitude of 1e-3 gives -60 dB, which maps to (−60+100)/70 ≈ 0.571,
                // and anything at or above -30 dB clamps to 1.
                val normalized = ((db - MIN_DB) / (MAX_DB - MIN_DB)).coerceIn(0.0, 1.0)
                normalized.toFloat()
            }
        }
        return bins
    }

    /** in-place Cooley-Tukey radix-2 FFT，N 必为 2 的幂 */
    private fun fft(real: DoubleArray, imag: DoubleArray) {
        val n = FFT_SIZE
        var j = 0
        // This is a bit-reversal permutation in which j holds the reversed index of i; swapping
        // only when i < j keeps each pair from being swapped twice.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                val tRe = real[i]; real[i] = real[j]; real[j] = tRe
                val tIm = imag[i]; imag[i] = imag[j]; imag[j] = tIm
            }
        }
        var len = 2
        while (len <= n) {
            // Each pass merges blocks of length len, and the twiddle starts at 1 and is rotated
            // per k by complex multiplication.
            val angle = -2 * PI / len
            val wLenRe = cos(angle)
            val wLenIm = sin(angle)
            var i = 0
            while (i < n) {
                var wRe = 1.0; var wIm = 0.0
                for (k in 0 until len / 2) {
                    val uRe = real[i + k]; val uIm = imag[i + k]
                    val vRe = real[i + k + len / 2] * wRe - imag[i + k + len / 2] * wIm
                    val vIm = real[i + k + len / 2] * wIm + imag[i + k + len / 2] * wRe
                    real[i + k] = uRe + vRe; imag[i + k] = uIm + vIm
                    real[i + k + len / 2] = uRe - vRe; imag[i + k + len / 2] = uIm - vIm
                    // The temporary is needed because the new wIm must use the old wRe.
                    val nwRe = wRe * wLenRe - wIm * wLenIm
                    wIm = wRe * wLenIm + wIm * wLenRe
                    wRe = nwRe
                }
                i += len
            }
            len = len shl 1
        }
    }
}
