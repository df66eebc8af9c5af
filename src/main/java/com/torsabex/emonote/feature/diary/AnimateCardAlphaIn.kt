/*
 * Springs the card's alpha to fully opaque, suspending the caller until the spring settles.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateCardAlphaIn(cardAlpha: Animatable<Float, AnimationVector1D>) {
    cardAlpha.animateTo(1f, spring(dampingRatio = 0.85f))
}
