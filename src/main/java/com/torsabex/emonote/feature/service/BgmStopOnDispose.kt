/*
 * Stops the given BGM player when the disposable effect that returned it is disposed.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.runtime.DisposableEffectResult
import com.torsabex.emonote.feature.common.BGMPlayer

/** 离开组合时停止 BGM。 */
internal class BgmStopOnDispose(private val bgm: BGMPlayer) : DisposableEffectResult {
    override fun dispose() {
        bgm.stop()
    }
}
