/*
 * Maps the playing and scrubbing flags to which parts of the voice button show. While scrubbing,
 * everything is hidden. Otherwise the ring shows, and it is animated with bars while playing, or
 * static with the play glyph while paused.
 */
package com.torsabex.emonote.feature.mirror

data class MirrorVoiceButtonVisualState(
    val showRing: Boolean,
    val animateRing: Boolean,
    val showBars: Boolean,
    val showPlayGlyph: Boolean,
) {
    companion object {
        fun resolve(
            playing: Boolean,
            scrubbing: Boolean,
        ): MirrorVoiceButtonVisualState {
            val showRing = !scrubbing
            val animateRing = playing && showRing
            val showBars = playing && showRing
            val showPlayGlyph = !playing && showRing
            return MirrorVoiceButtonVisualState(
                showRing = showRing,
                animateRing = animateRing,
                showBars = showBars,
                showPlayGlyph = showPlayGlyph,
            )
        }
    }
}
