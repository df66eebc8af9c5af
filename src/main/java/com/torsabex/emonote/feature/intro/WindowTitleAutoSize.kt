package com.torsabex.emonote.feature.intro

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * One-line window title: starts at [maxTextSize] sp and shrinks by 1 sp per layout while the text
 * overflows its width, down to [minTextSize] sp.
 */
@Composable
internal fun WindowTitleAutoSize(
    title: String,
    maxTextSize: Float,
    minTextSize: Float,
) {
    // Keyed on title and maxTextSize, so a new title or scale starts again from the largest size.
    // A change to minTextSize alone keeps the current size.
    var textSize by remember(title, maxTextSize) { mutableFloatStateOf(maxTextSize) }
    Text(
        text = title,
        color = Color.White,
        fontSize = textSize.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { layout ->
            if (layout.didOverflowWidth && textSize > minTextSize) {
                // Changing fontSize forces another layout, and its onTextLayout checks again. With
                // min 14.5, the sizes go 20, 19 … 15, 14.5, then stop once the text fits or the
                // size reaches the minimum.
                textSize = (textSize - 1f).coerceAtLeast(minTextSize)
            }
        },
    )
}
