package com.torsabex.emonote.feature.diary

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/**
 * Stop result for a start/stop lifecycle effect; scope is held but never read.
 */
class StopOrDisposeEffect(
    private val scope: LifecycleStartStopEffectScope
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        // Nothing to clean up when the screen stops.
    }
}
