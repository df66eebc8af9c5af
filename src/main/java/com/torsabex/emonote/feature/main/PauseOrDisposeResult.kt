/*
 * Result returned from a resume effect inside a LifecycleResumePauseEffect block; running it on
 * pause or disposal does no work.
 */
package com.torsabex.emonote.feature.main

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // 일시정지·해제 시 정리할 작업이 없다.
    }
}
