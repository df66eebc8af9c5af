/*
 * Springs the card's scale back to 1, suspending until settled, undoing animateCardScaleOut.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateCardScaleIn(cardScale: Animatable<Float, AnimationVector1D>) {
    cardScale.animateTo(1f, spring(dampingRatio = 0.85f))
}
