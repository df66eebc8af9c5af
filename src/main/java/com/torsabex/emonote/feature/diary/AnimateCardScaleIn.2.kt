package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** 以弹簧动画把卡片缩放过渡到正常大小。 */
private suspend fun animateCardScaleIn(cardScale: Animatable<Float, AnimationVector1D>) {
    // Damping 0.85 settles with a slight overshoot, no long wobble.
    cardScale.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = 0.85f),
    )
}
