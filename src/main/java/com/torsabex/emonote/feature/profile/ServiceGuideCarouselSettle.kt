package com.torsabex.emonote.feature.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Drag release: collapses the card, or animates the drag back to zero and resets the drag offset. */
internal suspend fun settleDrag(
    collapse: Boolean,
    onExpandedChange: (Boolean, String) -> Unit,
    dragAnim: Animatable<Float, AnimationVector1D>,
    onDragYChange: (Float) -> Unit,
) {
    // A collapse skips the return animation; the drag offset is left as it is.
    if (collapse) {
        // The empty string goes with a collapse.
        onExpandedChange(false, "")
    } else {
        // This suspends until the tween ends. If the coroutine is cancelled, the reset below does
        // not run.
        dragAnim.animateTo(
            0f,
            tween(250),
        )
        // The reset runs only after the animation reaches zero, so the visible offset and the
        // reported offset agree.
        onDragYChange(0f)
    }
}
