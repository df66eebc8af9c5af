package com.torsabex.emonote.feature.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density

/**
 * Snap the animatable to the given pixel offset converted to dp,
 * never below zero.
 */
internal suspend fun Animatable<
    Float, AnimationVector1D
>.snapTo(px: Float, density: Density) {
    // Converts pixels to dp and clamps at zero. For example, 300 px at density 2 gives 150, and a
    // negative px gives 0.
    snapTo(maxOf(0f, px / density.density))
}
