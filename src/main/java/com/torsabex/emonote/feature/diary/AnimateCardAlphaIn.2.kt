package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun animateCardAlphaIn(cardAlpha: Animatable<Float, AnimationVector1D>) {
    // Same spring as the scale-in, so alpha and scale can run together and land close in time.
    cardAlpha.animateTo(1f, spring(dampingRatio = 0.85f))
}
