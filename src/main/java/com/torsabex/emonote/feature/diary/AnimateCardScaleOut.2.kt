package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateCardScaleOut(cardScale: Animatable<Float, AnimationVector1D>) {
    // Shrinks only to 0.92 rather than 0; scale-in springs back to 1 from here.
    cardScale.animateTo(0.92f, tween(200, easing = FastOutSlowInEasing))
}
