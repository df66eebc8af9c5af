/*
 * Fades the card's alpha to 0, suspending until done; animateCardAlphaIn springs it back.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateCardAlphaOut(cardAlpha: Animatable<Float, AnimationVector1D>) {
    // A tween rather than a spring, so the fade-out always lasts exactly 200 ms.
    cardAlpha.animateTo(0f, tween(durationMillis = 200, easing = FastOutSlowInEasing))
}
