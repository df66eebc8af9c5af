/*
 * Animates a shared page position from a fractional value to a whole page index, writing each
 * frame into the given state.
 */
package com.torsabex.emonote.feature.intro

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

internal suspend fun animatePagePos(
    from: Float,
    target: Int,
    pagePos: MutableFloatState
) {
    // Velocity is ignored: for example, going from 1.4 to target 1 eases out over 320 ms.
    animate(
        initialValue = from,
        targetValue = target.toFloat(),
        animationSpec = tween(320, easing = EaseOut)
    ) { value, _ ->
        pagePos.floatValue = value
    }
}
