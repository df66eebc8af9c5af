package com.torsabex.emonote.feature.profile

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Vertical drag for the carousel: the finger moves [position]
 * continuously (in items, one item per [dragStepPx] pixels), and the
 * release velocity decides whether the carousel flings or settles on
 * the nearest item.
 */
internal suspend fun PointerInputScope
    .detectServiceGuideDrag(
        expanded: Boolean,
        running: MutableState<Boolean>,
        velocity: MutableFloatState,
        position: MutableFloatState,
        dragStepPx: Float,
        looping: Boolean,
        maxPos: Float,
    ) {
    // Expanded cards don't drive the carousel.
    if (expanded) return
    // These live for the whole gesture loop and are reset in onDragStart, so each drag starts from
    // the position at touch-down.
    var startPos = 0f
    var dragAccum = 0f
    val tracker = VelocityTracker()
    // dragAccum is in pixels. The position is derived from it rather than summed per event, so
    // rounding never drifts.
    detectVerticalDragGestures(
        onDragStart = {
            serviceGuideHalt(running, velocity)
            startPos = position.floatValue
            dragAccum = 0f
            tracker.resetTracking()
        },
        onDragEnd = {
            val speedPxS = tracker.calculateVelocity().y
            val posIps = (speedPxS / dragStepPx).coerceIn(-6f, 6f)
            if (abs(posIps) > 2f) {
                // Fast flick — fling in the finger's direction.
                serviceGuideFling(velocity, running, posIps)
            } else {
                // Slow settle or pause — snap to the nearest item on
                // the side the drag moved toward.
                val step = if (position.floatValue - startPos >= 0f) 1f else -1f
                // Sets a velocity that moves toward the rounded target. For example, at position
                // 2.3 after dragging forward from 2.0, 2.5 rounds to 3, giving (3 - 2.3) * 2 =
                // 1.4. The 0.2 bias tips a near-half position toward the drag direction.
                velocity.floatValue =
                    ((position.floatValue + step * 0.2f).roundToInt() - position.floatValue) * 2f
                // The velocity only takes effect once running is true.
                running.value = true
            }
        },
        onDragCancel = {
            serviceGuideSnapNearest(looping, maxPos, velocity, position, running)
        },
        onVerticalDrag = { change, dragAmount ->
            tracker.addPointerInputChange(change)
            change.consume()
            dragAccum += dragAmount
            val target = startPos + dragAccum / dragStepPx
            // Without looping the position rubber-bands past the ends.
            position.floatValue =
                if (looping) target else rubberBand(target, 0f, maxPos)
        },
    )
}
