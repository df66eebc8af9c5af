package com.torsabex.emonote.feature.mirror

import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * 镜像声音 mini bars 频谱引擎——纯 JVM，不依赖 Android/Compose / 音频库。
 *
 * 把一帧归一化后的 FFT 频谱（[MirrorPcmSpectrum] 输出的 128 个 bin）映射成 [BAND_COUNT]
 * 个对数分布的频段，并带 attack/release 平滑——归音时上一帧的 bars 跟随真实频谱慢慢衰减，
 * 不是断崖式断电。
 *
 * 契约：
 * - [step] 每次 draw tick（~60 fps）调一次；`active == false` = 此刻没音频（暂停 / 占位 /
 *   加载中），内部把 target 归零——和真正的"声音归零"走同一条 release 缓到静息
 * - 平滑系数用挂钟秒（`withFrameNanos` 给的）—— 60→120 fps 平滑
 *   系数用 `1 - (1 - rate)^(60 * dt)` 折现，不能拿帧数当时间
 * - [reset] 切音频源 / 段清空时调，让 bars 重新归静
 */
class MirrorAudioBarsEngine {

    /** 各频段当前（平滑后）的高度 */
    private val bands = FloatArray(BAND_COUNT)
    private var lastNowSeconds = 0.0

    /**
     * 喂一帧频谱，返回 [BAND_COUNT] 个 0..1 份（视觉平滑后）。
     *
     * [nowSeconds] 是挂钟秒（`withFrameNanos` 那种）—— 帧间隔算平滑系数。帧停（暂停帧循环）
     * 不该让 bar 跳大跨度——dt 用上一帧读不到时归 1/60，钳 [0.25/60, 15/60]（四分之一帧起、
     * 第一次归 1/60）防 backgrounded/resumed 那帧 dt 离谱。
     */
    fun step(spectrum: FloatArray, active: Boolean, nowSeconds: Double): FloatArray {
        // 目标份数当帧不变——从 spectrum 对数桶平均
        val targets = if (active) bandTargets(spectrum) else FloatArray(BAND_COUNT) { 0f }

        // Zero is the "no previous frame" marker, so the first step after construction or reset
        // uses one 60 fps frame. Later gaps are clamped to 1/240..15/60 s so a stalled or resumed
        // frame loop can't jump the bars.
        val dt = if (lastNowSeconds > 0) (nowSeconds - lastNowSeconds).coerceIn(1.0 / 240.0, 15.0 / 60.0)
        else (1.0 / 60.0)
        lastNowSeconds = nowSeconds

        for (i in bands.indices) {
            // Rising bands use the fast ATTACK and falling bands the slow RELEASE, so peaks show
            // at once and fall off softly.
            val rate = if (targets[i] > bands[i]) ATTACK else RELEASE
            // Rescales the per-60fps rate to this dt. Example: RELEASE 0.18 at dt = 1/120 gives k
            // = 1 - 0.82^0.5 ≈ 0.094, so two 120 fps frames decay as much as one 60 fps frame.
            val k = 1 - (1 - rate).pow(60 * dt)  // 把 60fps 的 rate 折现到 dt
            bands[i] += ((targets[i] - bands[i]) * k).toFloat()
        }
        // Returns a copy so callers can't change the smoothing state held in bands.
        return bands.copyOf()
    }

    fun reset() {
        for (i in bands.indices) bands[i] = 0f
        // Zeroing the timestamp makes the next step use the default 1/60 dt instead of the gap
        // since the last source.
        lastNowSeconds = 0.0
    }

    /** 把 [spectrum]（长度 128） 按对数 bin 边界平均成 [BAND_COUNT] 个目标份数 */
    private fun bandTargets(spectrum: FloatArray): FloatArray {
        val count = spectrum.size
        // An empty spectrum yields all-zero targets instead of indexing into nothing.
        if (count == 0) return FloatArray(BAND_COUNT) { 0f }
        val out = FloatArray(BAND_COUNT)
        for (band in 0 until BAND_COUNT) {
            // Edges are fractions of 128 bins, so spectra of other lengths map proportionally.
            // Example: band 0 of a 128-bin spectrum averages bins 2..4.
            val start = BAND_EDGES[band] / REFERENCE_BIN_COUNT
            val end = BAND_EDGES[band + 1] / REFERENCE_BIN_COUNT
            val s = (count * start).toInt().coerceIn(0, spectrum.lastIndex)
            // Forces at least one bin per band, so short spectra never divide by zero and still
            // give every band a value.
            val e = (count * end).toInt().coerceAtLeast(s + 1).coerceAtMost(count)
            var total = 0.0
            for (i in s until e) total += spectrum[i]
            out[band] = (total / (e - s)).toFloat()
        }
        return out
    }

    private companion object {
        /** 频段数；命名常量，调用方不传额外 config */
        const val BAND_COUNT = 5

        /** 换算百分比用的参考 bin 总数 */
        const val REFERENCE_BIN_COUNT = 128.0

        /** 对数桶的边界（以 128 个 bin 为参考） */
        val BAND_EDGES = intArrayOf(2, 5, 9, 16, 28, 52)

        /** attack——说话峰值跟上 */
        const val ATTACK = 0.6

        /** release——归零前软化、不是断崖 */
        const val RELEASE = 0.18
    }
}
