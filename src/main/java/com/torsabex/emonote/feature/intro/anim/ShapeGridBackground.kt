/*
 * Draws an animated background: a grid of thin, semi-transparent white 60dp square outlines that
 * drifts diagonally as the seconds value from rememberTimeSeconds grows. A radial vignette is then
 * painted over the grid to darken it toward the edges.
 */
package com.torsabex.emonote.feature.intro.anim

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.sqrt

/** 网格每秒移动的像素数 */
private const val SPEED_PX_PER_SEC = 15f

@Composable
fun ShapeGridBackground(
    modifier: Modifier,
    active: Boolean
) {
    val tsec = rememberTimeSeconds(active)

    Canvas(modifier = modifier) {
        // 网格参数
        val cellDp = 60.dp
        val cell: Float = cellDp.toPx()

        // 画格子（细线）
        fun rem(a: Float, m: Float) = ((a % m) + m) % m
        // The grid slides toward the top-left, and rem wraps the negative shift into [0, cell).
        // For example, at 5 s with a 120 px cell, -75 becomes 45, so the pattern repeats without
        // jumps.
        val offsetX = rem(- tsec.value * SPEED_PX_PER_SEC, cell)
        val offsetY = rem(- SPEED_PX_PER_SEC * tsec.value, cell)
        val cols = ceil(size.width / cell).toInt() + 3
        val rows = ceil(size.height / cell).toInt() + 3
        val line = 0.5f.dp.toPx()
        val gridColor = Color.White.copy(alpha = 0.6f)
        // Starting at -2 and adding 3 to each count draws spare cells past every edge, so the
        // shifted grid never leaves a gap.
        for (i in -2 until cols) {
            for (j in -2 until rows) {
                val x = i * cell + offsetX
                val y = j * cell + offsetY
                drawRect(
                    color = gridColor,
                    topLeft = Offset(x, y),
                    size = Size(cell, cell),
                    style = Stroke(width = line)
                )
            }
        }

        // 中间透明、四周变暗（暗角）
        val maxR = sqrt(size.width * size.width + size.height * size.height) / 2f
        // The area stays clear out to 40% of half the diagonal, and the corners reach 0.7 black.
        drawRect(
            brush = Brush.radialGradient(
                0.4f to Color.Black.copy(alpha = 0.0f),
                1.0f to Color.Black.copy(alpha = 0.7f),
                center = Offset(size.width / 2f, size.height / 2f),
                radius = maxR
            )
        )
    }
}
