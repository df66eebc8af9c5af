package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector

/**
 * On true, ticks the scroller once per frame until it stops running; false emissions do nothing.
 */
internal class FanScrollerCollector(private val scroller: FanScrollerState) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        var lastFrameNanos = 0L
        while (scroller.isRunning) {
            withFrameNanos { now ->
                // Seconds since the previous frame, capped so a long stall does not jump the fan.
                val dt = if (lastFrameNanos == 0L) 0f else ((now - lastFrameNanos) / 1_000_000_000f).coerceAtMost(0.05f)
                lastFrameNanos = now
                if (dt > 0f) scroller.tick(dt)
            }
        }
    }
}
