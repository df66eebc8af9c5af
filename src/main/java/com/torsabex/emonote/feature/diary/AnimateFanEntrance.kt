/*
 * Pauses 150 ms, then springs entranceFan to 1 with slight underdamping; cancelling during the
 * pause leaves the value untouched.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

internal suspend fun animateFanEntrance(entranceFan: Animatable<Float, AnimationVector1D>) {
    delay(150)
    entranceFan.animateTo(1f, spring(dampingRatio = 0.82f, stiffness = 150f))
}
