/*
 * Draws an endlessly looping loader of twelve circles inside a square box that is size dp on each
 * side. One infinite transition drives a shared phase from 0 to 1 every 2.5 s. Each circle adds
 * its own offset to that phase and derives its horizontal position, scale and alpha from the
 * resulting angle, while its vertical position depends only on its column.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 12 个球体分两行沿环形轨迹匀速移动,循环播放。
 */
@Composable
fun OrbitLoader(size: Int = 90, color: Color = Color.White) {
    val inf = rememberInfiniteTransition(label = "orbit")
    val base by inf.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "base",
    )

    val cols = 6
    // Each circle's diameter is one sixth of the box, so with the default size 90 it is 15 dp, and
    // the six vertical slots fill the whole height.
    val ballDp = size / cols.toFloat()
    val squeeze = 0.25f   // 水平摆动幅度 / 总尺寸

    Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        repeat(12) { idx ->
            val col = idx % cols
            // Indices 0..5 form row 0 and 6..11 form row 1. The two circles sharing a column sit
            // at the same height but half a turn apart, so their x values mirror each other.
            val row = if (idx < cols) 0 else 1
            // 第二行相位错开半圈
            val angle = (base + col / cols.toFloat() + (if (row == 1) 0.5f else 0f)) % 1f
            val t = angle * 2 * PI                        // 匀速转动

            val rx = size * squeeze
            val x = rx * cos(t).toFloat()
            // Offsets are measured from the box centre: for size 90, column 0 gives 7.5 - 45 =
            // -37.5 and column 5 gives 37.5, so the outer circles touch the box edges.
            val y = (col + 0.5f) * ballDp - size / 2f

            // 缩放与透明度随相位变化: 轨迹顶部(sin 最大)最小、最淡
            val ySquash = 0.737f - sin(t).toFloat() * 0.263f
            // With sin between -1 and 1, scale runs from 1.0 down to 0.474 and alpha from 1.0 down
            // to 0.3, so coerceIn leaves these values unchanged.
            val alpha = 0.65f - sin(t).toFloat() * 0.35f

            Box(
                Modifier
                    .offset(x.dp, y.dp)
                    .size(ballDp.dp)
                    .scale(ySquash)
                    .alpha(alpha.coerceIn(0f, 1f))
                    .clip(CircleShape)
                    .background(color)
            )
        }
    }
}
