/*
 * Draws a looping loader of twelve dots in six vertical rows, two dots per row, each swinging
 * horizontally along a cosine path. A coroutine stores the wall-clock time about every 16 ms,
 * which triggers recomposition. The time is folded into a 0–1 phase that sets every dot's
 * horizontal offset, size and opacity inside one Canvas.
 */
package com.torsabex.emonote.feature.intro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import kotlin.math.cos
import kotlin.math.sin

@Composable
internal fun OrbitLoader(
    loaderSize: Dp = 72.dp,
    color: Color = Color.White,
    animating: Boolean = true,
    @Suppress("UNUSED_PARAMETER") extra: Float = 0f
) {
    val density = LocalDensity.current
    val sizePx = with(density) { loaderSize.toPx() }
    val orbitRadius = sizePx * 0.25f
    val dotDiam = sizePx / 6f
    val duration = 2500

    var frameTime by remember { mutableLongStateOf(0L) }
    LaunchedEffect(animating) {
        if (!animating) return@LaunchedEffect
        while (true) {
            frameTime = System.currentTimeMillis()
            delay(16L)
        }
    }
    // The phase repeats every 2500 ms, so a time 1250 ms into a period gives 0.5; before the first
    // tick frameTime is 0, so the phase is 0.
    val phase = (frameTime % duration) / duration.toFloat()

    Canvas(modifier = Modifier.size(loaderSize)) {
        for (i in 0 until 12) {
            val col = i % 6
            val ring = i / 6
            // The second dot of each row is shifted half a cycle, which puts it mirrored across
            // the centre from its partner.
            val ringOffset = if (ring == 1) 0.5f else 0f
            val offset = ((phase + col / 6f + ringOffset) % 1f) * (2f * Math.PI.toFloat())
            val ox = orbitRadius * cos(offset)
            // The scale spans 0.474 to 1.0 and the opacity 0.3 to 1.0; both are smallest where
            // sin(offset) is 1, a quarter of the way through the cycle.
            val scale = 0.737f - 0.263f * sin(offset)
            val opacity = 0.65f - 0.35f * sin(offset)
            val cx = sizePx / 2f
            val cy = sizePx / 2f
            // Rows sit one dot diameter apart from the top. At 72 px the diameter is 12, so row 0
            // is centred at y 6 and row 5 at y 66.
            val row = (col.toFloat()) + 0.5f
            val r = dotDiam / 2f
            drawCircle(
                color = color.copy(alpha = opacity),
                radius = scale * r,
                center = Offset(cx + ox, cy + (row * dotDiam - sizePx / 2f))
            )
        }
    }
}
