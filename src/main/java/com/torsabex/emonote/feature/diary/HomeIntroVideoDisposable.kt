/*
 * Frees the intro video's MediaPlayer when the Compose effect is disposed. Stop and release run in
 * separate runCatching blocks, so release still runs if stop throws.
 */
package com.torsabex.emonote.feature.diary

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class HomeIntroVideoDisposable(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player.stop() }
        runCatching { player.release() }
    }
}
