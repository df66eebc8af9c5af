package com.torsabex.emonote.feature.intro.anim

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos

/**
 * Animation clock in seconds, advanced on every frame while [active]; when inactive it holds its
 * value and continues from there once active again.
 */
@Composable
fun rememberTimeSeconds(active: Boolean): State<Float> {
    val seconds = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // A new effect starts on each change of active. Adding elapsed time to the held value
        // keeps the clock continuous across pauses.
        val base = seconds.floatValue
        // The first frame after activation is the origin, so the clock does not jump by the time
        // spent inactive.
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { now -> seconds.floatValue = base + (now - start) / 1_000_000_000f }
        }
    }
    return seconds
}
