/*
 * Holds fixed spacing and colour values for drawers. The glass and text colours are white or black
 * with reduced alpha, so they tint whatever lies behind them instead of covering it.
 */
package com.torsabex.emonote.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared design tokens for drawers.
 */
object DrawerTokens {
    val TopCornerRadius = 32.dp
    val HorizontalPadding = 20.dp
    val BottomPadding = 20.dp
    val DismissThresholdDp = 120.dp

    // Glass tokens
    val GlassWhite = Color.White.copy(alpha = 0.1f)
    val GlassDark = Color.Black.copy(alpha = 0.5f)
    val BorderHighlight = Color.White.copy(alpha = 0.2f)
    val TextPrimary = Color.White
    val TextSecondary = Color.White.copy(alpha = 0.6f)
    val TextWeak = Color.White.copy(alpha = 0.5f)
    val CardFill = Color.White.copy(alpha = 0.06f)
    val CardBorder = Color.White.copy(alpha = 0.1f)
    val Divider = Color.White.copy(alpha = 0.1f)
    /**
     * These are opaque ARGB literals with alpha 0xFF, unlike the translucent glass tokens above.
     */
    val AccentBlue = Color(0xFF5695F8)
    val AccentYellow = Color(0xFFFFCC00)
    val DayGray = Color(0xFFD9D9D9)
    val GrabberColor = Color.White.copy(alpha = 0.3f)
}
