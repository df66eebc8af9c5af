package com.torsabex.emonote.feature.diary

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/** Search bar metrics scaled to the screen width; see [rememberSearchBarScale]. */
data class SearchBarScale(
    val barHeight: Dp,
    val paddingStart: Dp,
    val paddingEnd: Dp,
    val iconSize: Dp,
    val closeIconSize: Dp,
    val spacing: Dp,
    val fontSize: TextUnit,
)
