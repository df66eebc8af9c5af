package com.torsabex.emonote.feature.diary

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handleFanDrag(
    isOverlayVisible: Boolean,
    scroller: FanScrollerState,
    stepPx: Float,
    maxScroll: Float,
    overLo: Float,
    overHi: Float,
) {
    // While the overlay is shown, swallow all pointer input.
    if (isOverlayVisible) {
        // This never returns, so the drag detection below is reached only when the overlay is
        // hidden.
        awaitPointerEventScope {
            consumePointerEvents()
        }
    }
    // Reset on each drag start so one gesture never inherits another's offset or speed.
    var dragStartScroll = 0f
    var cumulativeDx = 0f
    var lastMoveTime = 0L
    var velocityAtEnd = 0f

    detectDragGestures(
        onDragStart = {
            scroller.halt()
            dragStartScroll = scroller.position
            cumulativeDx = 0f
            lastMoveTime = 0L
            velocityAtEnd = 0f
        },
        onDragEnd = {
            scroller.fling(-velocityAtEnd / stepPx * 0.6f)
        },
        onDragCancel = {},
    ) { change, drag ->
        change.consume()
        cumulativeDx += drag.x

        val now = change.uptimeMillis
        if (lastMoveTime > 0L) {
            // Clamped to one millisecond so identical timestamps cannot divide by zero.
            val dt = ((now - lastMoveTime) / 1000f).coerceAtLeast(0.001f)
            velocityAtEnd = drag.x / dt
        }
        lastMoveTime = now

        // Pixels become item steps: at stepPx 100, dragging 250 px right moves 2.5 items back.
        val rawScroll = dragStartScroll - cumulativeDx / stepPx
        scroller.dragTo(rubberBand(rawScroll, 0f, maxScroll, overLo, overHi))
    }
}

/**
 * Inside [lo, hi] x is kept; past an edge the excess is damped so it approaches, but never
 * passes, overLo below lo or overHi above hi.
 */
private fun rubberBand(x: Float, lo: Float, hi: Float, overLo: Float, overHi: Float): Float = when {
    x < lo -> lo - overLo * (1f - 1f / ((lo - x) / overLo + 1f))
    x > hi -> hi + overHi * (1f - 1f / ((x - hi) / overHi + 1f))
    else -> x
}
