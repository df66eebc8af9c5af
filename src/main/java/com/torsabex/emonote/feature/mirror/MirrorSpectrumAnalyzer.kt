/*
 * Captures FFT frames from an Android audio session through a Visualizer and turns them into a
 * 0..1 level per frequency bin, smoothed over time. attach must run first: it frees any earlier
 * Visualizer, picks the largest capture size, and sizes the byte buffer and the level array to
 * match. Each sample call then pulls one frame into that buffer, and computeFrame updates the
 * level array in place. getLatest returns that same array, so a reference taken before a later
 * attach or release keeps pointing to the old array.
 */
package com.torsabex.emonote.feature.mirror

import android.media.audiofx.Visualizer
import android.util.Log
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 基于 [Visualizer] 的频谱采样器。
 *
 * - 只负责"基于 audioSessionId 的频谱采样 + 归一化 + 平滑"，频谱通过 FloatArray 暴露给上层；
 * - 对每个 bin 做 -100dB (最低) ~ -30dB (基线) 区间的归一化，再按 0.8^(dt*60) 指数平滑防抖动。
 */
class MirrorSpectrumAnalyzer {

    companion object {
        private const val TAG = "MirrorSpectrumAnalyzer"

        /** 归一化上限 dB（更亮端）。 */
        private const val MAX_DB = -30f

        /** 归一化下限 dB（更暗端，低于此值都视为 0）。 */
        private const val MIN_DB = -100f

        /** 相邻两帧的指数平滑因子。 */
        private const val WEB_SMOOTHING = 0.8
    }

    private var visualizer: Visualizer? = null
    private var captureSize: Int = 0
    private var fftBytes: ByteArray = ByteArray(0)
    private var smoothed: FloatArray = FloatArray(0)
    private var lastSampleTimeNs: Long = 0L

    /** 当前频谱 bin 数量 = captureSize / 2。 */
    val binCount: Int get() = smoothed.size

    /**
     * 绑定到指定 audio session。
     *
     * 返回：是否成功创建 Visualizer；false 表示设备不支持 Visualizer，
     * 此时上层应不展示频谱。
     */
    fun attach(audioSessionId: Int): Boolean {
        // Freeing first means a repeated attach releases the previous Visualizer before a new one
        // is created.
        release()
        return runCatching {
            val v = Visualizer(audioSessionId)
            val range = Visualizer.getCaptureSizeRange()
            // Index 1 of the range is the maximum capture size, which gives the most bins (size /
            // 2).
            val size = range[1]
            captureSize = size
            v.captureSize = size
            v.scalingMode = Visualizer.SCALING_MODE_NORMALIZED
            v.setMeasurementMode(Visualizer.MEASUREMENT_MODE_NONE)
            v.enabled = true
            // getFft fills this buffer, so its length must equal the capture size set above.
            fftBytes = ByteArray(size)
            smoothed = FloatArray(size / 2)
            // Zero makes the first frame use the default dt of 0.05 s.
            lastSampleTimeNs = 0L
            visualizer = v
            true
        }.getOrElse { error ->
            Log.e(TAG, "Visualizer attach 失败(某些定制 ROM/无麦克风权限设备可能不支持): ${error.message}")
            // The buffers keep the empty arrays set by release, so binCount is 0, and sample
            // returns false because visualizer is null.
            false
        }
    }

    /** 清空所有频谱热度，避免旧形状拖尾。 */
    fun reset() {
        for (i in smoothed.indices) smoothed[i] = 0f
        // The next frame then uses the default dt, as after attach.
        lastSampleTimeNs = 0L
    }

    /**
     * 拉取一帧 FFT，把原始 FFT 字节翻译成归一化频谱数组，并按 dt 做指数平滑，
     * 通过 [smoothed] 暴露给上层渲染。
     */
    fun sample(): Boolean {
        val v = visualizer ?: return false
        // An exception is mapped to -1 and handled like any non-SUCCESS status, so the previous
        // levels stay unchanged.
        val status = runCatching { v.getFft(fftBytes) }.getOrDefault(-1)
        if (status != Visualizer.SUCCESS) return false
        computeFrame()
        return true
    }

    private fun computeFrame() {
        val bins = captureSize / 2
        val nowNs = System.nanoTime()
        val dtSec = if (lastSampleTimeNs == 0L) {
            // With the default dt of 0.05 s, alpha = 0.8^3 ≈ 0.51.
            0.05
        } else {
            ((nowNs - lastSampleTimeNs).toDouble() / 1e9).coerceIn(0.001, 0.5)
        }
        lastSampleTimeNs = nowNs
        // 每帧 0.8^(dt*60)，把 60fps 基准点换算到实际时间窗口内
        val alpha = (WEB_SMOOTHING.pow(dtSec * 60.0)).toFloat()

        for (i in 0 until bins) {
            // 实部 + 虚部 → 幅度；bin 0 为直流分量，最后一个 bin 取奈奎斯特分量
            val raw = when (i) {
                // In the Visualizer FFT layout, byte 0 is the DC real part, byte 1 is the Nyquist
                // real part, and bin i otherwise uses bytes 2i and 2i+1.
                0 -> clampedAbs(fftBytes[0])
                bins - 1 -> clampedAbs(fftBytes[1])
                else -> {
                    val realIdx = 2 * i
                    val imagIdx = 2 * i + 1
                    val re = fftBytes[realIdx].toFloat()
                    val im = fftBytes[imagIdx].toFloat()
                    sqrt(re * re + im * im)
                }
            }
            // 换算成 dB，再把最小(MIN_DB) ~ 最大(MAX_DB) 区间归一化到 0..1
            val db = 20f * log10(max(raw / 128f, 1e-6f))
            val normalized = ((db - MIN_DB) / (MAX_DB - MIN_DB)).coerceIn(0f, 1f)
            // 指数平滑
            smoothed[i] = smoothed[i] * alpha + normalized * (1f - alpha)
        }
    }

    /**
     * A byte of -128 yields 128.
     */
    private fun clampedAbs(byte: Byte): Float {
        val v = byte.toInt().coerceIn(-128, 127)
        return kotlin.math.abs(v.toFloat())
    }

    /** 释放 Visualizer 并清空采样缓冲，防止资源泄漏。 */
    fun release() {
        // Errors from disabling or releasing are swallowed, so the fields below are still cleared.
        runCatching {
            visualizer?.enabled = false
            visualizer?.release()
        }
        visualizer = null
        captureSize = 0
        fftBytes = ByteArray(0)
        smoothed = FloatArray(0)
    }

    /** 当前归一化频谱数组（直接返回内部数组）。 */
    fun getLatest(): FloatArray = smoothed
}
