/*
 * Turns an FFT magnitude spectrum into three smoothed per-point envelopes and a slowly easing hue
 * for a visualizer. Each call to step measures the elapsed time, runs advance at a fixed 60 Hz
 * tick for at most four ticks, and then scales the envelopes by intensity into a Frame. advance
 * samples the spectrum at precomputed point frequencies, normalizes by a decaying running peak,
 * shapes and blurs the values, reads them at three index offsets into the slow, mid and fast
 * envelopes, and feeds the mean mid energy into updateColor. The envelope, peak, baseline, hue and
 * timer state all persist in the instance across calls, so one instance serves one stream of
 * calls.
 */
package com.torsabex.emonote.feature.mirror

import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * 把 FFT 频谱映射到 N 个点上（低频段对数、高频段线性），
 * 清洗成三段相位的平滑能量，并维护一个随能量脉冲变化的全局 hue。
 */
public class SpindleEngine {

    /**
     * Each array has NUM_POINTS entries already multiplied by intensity, and hue is in degrees
     * within [0, 360).
     */
    public data class Frame(
        val slow: FloatArray,
        val mid: FloatArray,
        val fast: FloatArray,
        val hue: Double,
    )

    // ─── 每个插值点对应的频率 ──────────────────────────────────────────
    private val freqAtPoint = DoubleArray(NUM_POINTS) { i ->
        xNormToFreq((i.toDouble() / (NUM_POINTS - 1)))
    }

    // ─── 每个点的取窗半宽 ──────────────────────────────────────────────
    private val halfWindowHz = DoubleArray(NUM_POINTS) { i ->
        val prev = if (i > 0) freqAtPoint[i - 1] else freqAtPoint[i]
        val next = if (i < NUM_POINTS - 1) freqAtPoint[i + 1] else freqAtPoint[i]
        // The half window is half the gap between neighbours, with a floor of 10 Hz; for example,
        // point 0 sits at 70 Hz and point 1 near 72.7 Hz, so 1.35 Hz is raised to 10.
        kotlin.math.max(10.0, (next - prev) / 2)
    }

    // ─── 相位 / 脉冲状态 ────────────────────────────────────────────
    private var slowEnv = DoubleArray(NUM_POINTS)
    private var midEnv = DoubleArray(NUM_POINTS)
    private var fastEnv = DoubleArray(NUM_POINTS)

    /**
     * globalPeak never drops below PEAK_FLOOR, which keeps the divisor in advance positive.
     */
    private var globalPeak = PEAK_FLOOR
    private var energyBaseline = 0.0

    private var hue = 200.0
    private var hueTarget = 200.0
    private var pulseCooldown = 0

    // ─── 定时器 ────────────────────────────────────────────────────
    private var lastNow = 0.0
    /**
     * Holds the leftover time, less than one FIXED_DT, that carries over to the next call.
     */
    private var timeAccum = 0.0

    /**
     * 按固定步长推进状态（每次最多 4 步），返回当前帧。
     */
    public fun step(
        spectrum: FloatArray,
        sampleRate: Double,
        fftSize: Int,
        intensity: Double,
        nowSeconds: Double,
    ): Frame {
        // A zero lastNow marks the first call, so that call sees a dt of 0.
        if (lastNow == 0.0) lastNow = nowSeconds
        // A backwards clock gives 0, and a gap longer than 0.25 s is capped, which limits
        // catch-up.
        val dt = (nowSeconds - lastNow).coerceIn(0.0, 0.25)
        lastNow = nowSeconds

        timeAccum += dt

        var steps = 0
        // A 0.1 s gap runs 4 ticks using 0.0667 s, and the remaining 0.0333 s stays in timeAccum
        // for later calls.
        while (timeAccum >= FIXED_DT && steps < 4) {
            timeAccum -= FIXED_DT
            advance(spectrum, sampleRate, fftSize, intensity)
            steps++
        }

        // Silent input yields an all-zero frame at once, even though the envelopes themselves
        // decay gradually inside advance.
        val outIntensity = if (intensity > 0.001 && spectrum.isNotEmpty()) intensity else 0.0
        return frame(outIntensity)
    }

    private fun advance(
        spectrum: FloatArray,
        sampleRate: Double,
        fftSize: Int,
        intensity: Double,
    ) {
        // These are per-tick decay factors; after 60 ticks the slow envelope keeps about 0.9^60 ≈
        // 0.002 of its value.
        if (intensity <= 0.001 || spectrum.isEmpty()) {
            for (i in 0 until NUM_POINTS) {
                slowEnv[i] *= 0.90
                midEnv[i] *= 0.82
                fastEnv[i] *= 0.70
            }
            return
        }

        // For example, 48000 / 2048 gives 23.4375 Hz per bin.
        val binHz = sampleRate / fftSize

        // ─── 采样每个点的 raw 值（点窗口内最大值） ────────────────────
        val raw = DoubleArray(NUM_POINTS)
        var roundMax = 0.0
        for (i in 0 until NUM_POINTS) {
            val v = pointRawValue(spectrum, freqAtPoint[i], halfWindowHz[i], binHz)
            raw[i] = v
            if (v > roundMax) roundMax = v
        }

        // At 0.999 per tick the peak halves in about 693 ticks, roughly 11.5 s at 60 Hz.
        globalPeak = kotlin.math.max(roundMax, kotlin.math.max(globalPeak * PEAK_DECAY, PEAK_FLOOR))

        // ─── 高斯调制 + 低频衰减 ────────────────────────────────────
        val shaped = DoubleArray(NUM_POINTS)
        for (i in 0 until NUM_POINTS) {
            val xn = i.toDouble() / (NUM_POINTS - 1)
            // Because globalPeak is at least roundMax, the ratio stays within 0 to 1 for a
            // non-negative spectrum.
            val n = min(raw[i] / globalPeak, 1.15)
            // Clamping at 0 keeps pow away from negative bases; n = 0.5 at the centre gives
            // 0.5^0.85 ≈ 0.555.
            shaped[i] = max(n * gaussianWeight(xn) * lowFreqDamp(freqAtPoint[i]), 0.0).pow(0.85)
        }

        // ─── 横向 smoothing ───────────────────────────────────────
        val smoothed = boxBlur(shaped, 3)

        // ─── 三段相位能量 ────────────────────────────────────────
        var energySum = 0.0
        for (i in 0 until NUM_POINTS) {
            val vSlow = sampleAt(smoothed, i, PHASE_SLOW)
            val vMid = sampleAt(smoothed, i, PHASE_MID)
            val vFast = sampleAt(smoothed, i, PHASE_FAST)

            // slow holds peaks and decays by 0.82 per tick, mid moves 62% of the way toward its
            // target each tick, and fast moves 94%.
            slowEnv[i] = kotlin.math.max(vSlow, slowEnv[i] * 0.82)
            midEnv[i] += (vMid - midEnv[i]) * 0.62
            fastEnv[i] += (vFast - fastEnv[i]) * 0.94

            // The sum uses the updated mid values before they are blurred.
            energySum += midEnv[i]
        }

        // boxBlur returns new arrays, so the fields are replaced rather than edited in place.
        slowEnv = boxBlur(slowEnv, 2)
        midEnv = boxBlur(midEnv, 2)
        fastEnv = boxBlur(fastEnv, 2)

        val overallEnergy = energySum / NUM_POINTS

        // ─── 颜色脉冲 ────────────────────────────────────────────────
        updateColor(overallEnergy)

    }

    /**
     * The arrays are freshly built, so callers never share the engine's envelopes.
     */
    private fun frame(intensity: Double): Frame {
        val s = intensity.toFloat()
        return Frame(
            slow = FloatArray(NUM_POINTS) { (slowEnv[it] * s).toFloat() },
            mid = FloatArray(NUM_POINTS) { (midEnv[it] * s).toFloat() },
            fast = FloatArray(NUM_POINTS) { (fastEnv[it] * s).toFloat() },
            hue = hue,
        )
    }

    // ─── 辅助 ───────────────────────────────────────────────────────

    private fun pointRawValue(
        spectrum: FloatArray,
        freq: Double,
        windowHz: Double,
        binHz: Double,
    ): Double {
        if (binHz <= 0.0) return 0.0
        // At 1000 Hz and 23.4375 Hz per bin, centerBin is 43; a 10 Hz window rounds to 0 bins and
        // is raised to 1, so bins 42 to 44 are scanned.
        val centerBin = Math.round(freq / binHz).toInt()
        val halfBins = max(1, Math.round(windowHz / binHz).toInt())
        var maxVal = 0.0f
        for (b in (centerBin - halfBins)..(centerBin + halfBins)) {
            // Bins outside the spectrum are skipped, so a point with no valid bins yields 0.
            if (b in spectrum.indices) {
                maxVal = kotlin.math.max(maxVal, spectrum[b])
            }
        }
        return maxVal.toDouble()
    }

    private fun gaussianWeight(xn: Double): Double {
        val t = xn - 0.5
        val s2 = GAUSS_SIGMA_X * GAUSS_SIGMA_X
        // With sigma 0.22 the weight is 1 at the middle and about 0.076 at either end.
        return exp(-(t * t) / (2 * s2))
    }

    private fun sampleAt(arr: DoubleArray, i: Int, offset: Double): Double {
        // With the integer phase offsets used here, x is always whole, so frac is 0 and the result
        // is the clamped index's value.
        val x = min(NUM_POINTS - 1.0, max(0.0, i + offset))
        val lo = floor(x).toInt()
        val hi = min(NUM_POINTS - 1, lo + 1)
        val frac = x - lo
        return arr[lo] * (1 - frac) + arr[hi] * frac
    }

    private fun updateColor(overallEnergy: Double) {
        // The counter drops before the check, so after a pulse the next one can come 22 ticks
        // later at the earliest.
        if (pulseCooldown > 0) pulseCooldown--

        val delta = overallEnergy - energyBaseline
        if (delta > PULSE_RISE && pulseCooldown <= 0) {
            hueTarget = Random.nextDouble(0.0, 360.0)
            pulseCooldown = PULSE_COOLDOWN_FRAMES
        }
        // The baseline moves 8% toward the current energy every tick, including ticks that pulse.
        energyBaseline += delta * 0.08

        hue = hueLerp(hue, hueTarget, HUE_EASE)
    }

    private fun lowFreqDamp(freq: Double): Double {
        if (freq >= 70) return 1.0
        val k = freq / 70.0
        return 0.55 + 0.45 * k
    }

    // ─── 内核 ───────────────────────────────────────────────────────────

    public companion object {
        public const val NUM_POINTS = 150
        private const val F_LO = 70.0
        private const val F_SPLIT = 2000.0
        private const val MAX_FREQ = 8000.0
        /**
         * The first 60% of the points span 70 to 2000 Hz logarithmically, and the remaining 40%
         * span 2000 to 8000 Hz linearly.
         */
        private const val SPLIT_X = 0.6
        private const val GAUSS_SIGMA_X = 0.22
        private const val PHASE_SLOW = -4.0
        private const val PHASE_MID = 0.0
        private const val PHASE_FAST = 4.0
        private const val PEAK_FLOOR = 0.05
        private const val PEAK_DECAY = 0.999
        private const val HUE_EASE = 0.045
        private const val PULSE_RISE = 0.21
        private const val PULSE_COOLDOWN_FRAMES = 22
        private const val FIXED_DT = 1.0 / 60.0

        private fun xNormToFreq(xNorm: Double): Double =
            if (xNorm <= SPLIT_X) {
                // For example, xNorm 0.3 maps to 70 * 28.57^0.5 ≈ 374 Hz.
                F_LO * (F_SPLIT / F_LO).pow(xNorm / SPLIT_X)
            } else {
                // For example, xNorm 0.8 maps to 2000 + 0.5 * 6000 = 5000 Hz.
                F_SPLIT + (xNorm - SPLIT_X) / (1 - SPLIT_X) * (MAX_FREQ - F_SPLIT)
            }

        private fun boxBlur(src: DoubleArray, passes: Int): DoubleArray {
            var cur = src
            repeat(passes) {
                val next = DoubleArray(cur.size)
                for (i in cur.indices) {
                    val left = if (i > 0) cur[i - 1] else cur[i]
                    val right = if (i < cur.size - 1) cur[i + 1] else cur[i]
                    // Edge values are repeated; a lone 1 among zeros becomes 0.25, 0.5, 0.25 after
                    // one pass.
                    next[i] = 0.25 * left + 0.5 * cur[i] + 0.25 * right
                }
                cur = next
            }
            return cur
        }

        private fun hueLerp(a: Double, b: Double, t: Double): Double {
            // delta is the shortest signed arc in [-180, 180); from 350 to 10 it is +20, so with t
            // = 0.045 the result is 350.9.
            val delta = (b - a + 540).mod(360.0) - 180
            return (a + delta * t + 360).mod(360.0)
        }
    }
}
