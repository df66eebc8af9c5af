/*
 * Long-press then horizontal-drag gesture for seeking the voice player. Until 450 ms pass it only
 * tracks the pointer, and a release then ends it with no scrub. Once the hold times out it calls
 * beginScrub, maps each move to scrubToFraction relative to an anchor, and finishes with endScrub.
 * onScrubbingChanged brackets the scrub for the caller.
 */
package com.torsabex.emonote.feature.mirror

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Waits for a press; once it is held for 450 ms without release, horizontal
 * drag scrubs playback relative to the press position until the pointer is lifted.
 */
internal suspend fun AwaitPointerEventScope.awaitScrubGesture(
    state: MirrorVoiceUiState,
    onScrubbingChanged: (Boolean) -> Unit,
    player: MirrorVoicePlayer,
    view: View,
    referenceWidth: Float,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var downX = down.position.x
    var downFraction = state.progress
    val scrubDeadlineMs = System.currentTimeMillis() + 450L
    var scrubbing = false
    try {
        while (true) {
            val remainingMs = scrubDeadlineMs - System.currentTimeMillis()
            val event = when {
                scrubbing -> awaitPointerEvent()
                // Before the deadline it waits only for the time left; a null result means the
                // press was held long enough.
                remainingMs > 0L -> withTimeoutOrNull(remainingMs) {
                    awaitPointerEvent()
                }
                else -> null
            }
            if (event == null && !scrubbing) {
                // Held past the deadline without release: enter scrubbing.
                scrubbing = true
                onScrubbingChanged(true)
                player.beginScrub()
                // Re-read after beginScrub, which publishes the current fraction when scrubbing is
                // allowed, so the drag anchor matches playback.
                downFraction = player.uiState.value.progress
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                continue
            }
            if (event == null) break
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // A lost pointer or a release ends the gesture.
            if (!change.pressed) {
                if (scrubbing) change.consume()
                break
            }
            if (scrubbing) {
                // Example: width 300, a 150 px drag right from anchor 0.2 gives 0.2 + 0.5 = 0.7.
                val delta = (change.position.x - downX) / referenceWidth.coerceAtLeast(1f)
                player.scrubToFraction(downFraction + delta)
                change.consume()
            } else {
                // Before scrubbing starts, the anchor follows the finger so the drag is measured
                // from where the hold completed.
                downX = change.position.x
                downFraction = player.uiState.value.progress
            }
        }
    } finally {
        // finally also runs on cancellation, so a started scrub is always ended and playback
        // restored.
        if (scrubbing) {
            player.endScrub()
            onScrubbingChanged(false)
        }
    }
}
