/*
 * Holds shared animation timings in milliseconds and easing curves, used as tween specs such as
 * the 120 ms press feedback.
 */
package com.torsabex.emonote.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing

// 动效参数(时长 + 缓动)
object AppMotion {
    // 时长(毫秒)
    const val phaseMs = 1300
    const val expandMs = 360
    const val tapMs = 120

    const val transitionMs = 250

    // 缓动曲线
    val easeOut: Easing = FastOutSlowInEasing
    /**
     * This is a cubic Bézier that starts slowly and ends at full speed.
     */
    val easeIn: Easing = CubicBezierEasing(0.42f, 0f, 1f, 1f)
    val easeInOut: Easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
}
