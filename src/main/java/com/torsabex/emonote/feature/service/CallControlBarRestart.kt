/*
 * Holds a call control bar's title, flags, clock and status text, its four callbacks and three
 * changed ints. When it is invoked with a Composer and an Int, it passes all of these unchanged to
 * restartCallControlBar.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.runtime.Composer

class CallControlBarRestart(
    val title: String,
    val muted: Boolean,
    val speaker: Boolean,
    val reconnecting: Boolean,
    val reconnectRemaining: Int,
    val enabled: Boolean,
    val clock: String,
    val status: String,
    val onToggleMute: () -> Unit,
    val onToggleSpeaker: () -> Unit,
    val onHangup: () -> Unit,
    val onMinimize: () -> Unit,
    val changed: Int,
    val changed2: Int,
    val changed3: Int,
) : (Composer, Int) -> Unit {

    /**
     * The arguments go out in declaration order, followed by the composer and the flags given to
     * this call.
     */
    override fun invoke(composer: Composer, flags: Int) =
        restartCallControlBar(
            title,
            muted,
            speaker,
            reconnecting,
            reconnectRemaining,
            enabled,
            clock,
            status,
            onToggleMute,
            onToggleSpeaker,
            onHangup,
            onMinimize,
            changed,
            changed2,
            changed3,
            composer,
            flags,
        )
}
