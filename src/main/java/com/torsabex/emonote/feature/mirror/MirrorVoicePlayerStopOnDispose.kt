package com.torsabex.emonote.feature.mirror

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops [player] when the owning effect leaves composition.
 */
class MirrorVoicePlayerStopOnDispose(
    private val player: MirrorVoicePlayer,
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition, so playback does not outlive the screen that
     * started it.
     */
    override fun dispose() {
        player.stop()
    }
}
