/*
 * Forwards each distinct change of the scroller's isRunning value to onRunningStateChanged,
 * suspending until cancelled.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.snapshotFlow

internal suspend fun observeFanScrollerRunning(scroller: FanScrollerState) {
    snapshotFlow { scroller.isRunning }.collect { active ->
        scroller.onRunningStateChanged(active)
    }
}
