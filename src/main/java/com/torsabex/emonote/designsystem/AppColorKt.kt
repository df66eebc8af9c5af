package com.torsabex.emonote.designsystem

import androidx.compose.ui.graphics.Color

// 0xRRGGBB -> Compose Color;opacity 为透明度(如 20% 的填充色)
fun hex(value: Long, opacity: Float = 1f): Color = Color(
    red = ((value shr 16) and 0xFF) / 255f,
    green = ((value shr 8) and 0xFF) / 255f,
    blue = (value and 0xFF) / 255f,
    alpha = opacity,
)

@JvmName("hexOf")
fun Long.hex(opacity: Float = 1f): Color = hex(this, opacity)
