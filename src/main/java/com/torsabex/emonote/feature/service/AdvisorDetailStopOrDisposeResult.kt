package com.torsabex.emonote.feature.service

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class AdvisorDetailStopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope,
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Stopping or disposing releases nothing; this only fulfils the effect contract.
     */
    override fun runStopOrDisposeEffect() {
        // Nothing to release when the lifecycle stops or the effect is disposed
    }
}
