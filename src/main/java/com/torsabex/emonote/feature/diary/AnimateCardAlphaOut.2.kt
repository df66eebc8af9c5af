package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateCardAlphaOut(cardAlpha: Animatable<Float, AnimationVector1D>) {
    // Same 200ms tween as scale-out so both finish together.
    cardAlpha.animateTo(0f, tween(200, easing = FastOutSlowInEasing))
}
