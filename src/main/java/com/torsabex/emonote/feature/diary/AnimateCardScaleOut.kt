/*
 * Shrinks the card to 0.92 scale rather than 0, so it sinks slightly instead of vanishing.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateCardScaleOut(cardScale: Animatable<Float, AnimationVector1D>) {
    // Uses the same 200 ms FastOutSlowInEasing tween as animateCardAlphaOut.
    cardScale.animateTo(0.92f, tween(durationMillis = 200, easing = FastOutSlowInEasing))
}
