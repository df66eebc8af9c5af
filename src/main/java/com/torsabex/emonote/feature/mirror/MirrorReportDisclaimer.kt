/*
 * Draws the fixed two-line disclaimer centred at full width and fits its font size to that width.
 * Each layout that overflows or doesn't give two lines lowers the size by 0.5sp and lays out
 * again. The text stays undrawn until a size fits or the size reaches 8sp.
 */
package com.torsabex.emonote.feature.mirror

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

@Composable
fun MirrorReportDisclaimer(modifier: Modifier = Modifier) {
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Both states reset when the width or font scale changes, so fitting restarts from 12sp.
        var fontSizeSp by remember(maxWidth, fontScale) { mutableFloatStateOf(12f) }
        var fitted by remember(maxWidth, fontScale) { mutableStateOf(false) }
        Text(
            // One text scale for the whole notice; it shrinks as one unit until it fits in
            // exactly two lines without overflow, down to 8sp.
            text = MIRROR_REPORT_DISCLAIMER,
            color = hex(0x7C7C7C),
            fontSize = fontSizeSp.sp,
            lineHeight = (fontSizeSp * 1.5f).sp,
            textAlign = TextAlign.Center,
            letterSpacing = 0.sp,
            maxLines = 2,
            softWrap = false,
            overflow = TextOverflow.Clip,
            // Hidden until the font size has been fitted.
            modifier = Modifier.fillMaxWidth().drawWithContent { if (fitted) drawContent() },
            onTextLayout = { layout ->
                if (!layout.hasVisualOverflow && layout.lineCount == 2 || !(fontSizeSp > 8f)) {
                    // Fitting stops once the text fits on two lines, or once the size is at 8sp;
                    // starting from 12sp, the floor is reached after 8 steps.
                    fitted = true
                } else {
                    // Changing this state triggers another layout pass.
                    fontSizeSp = (fontSizeSp - 0.5f).coerceAtLeast(8f)
                }
            },
        )
    }
}

/**
 * The newline splits the notice into the two lines that maxLines = 2 expects.
 */
private const val MIRROR_REPORT_DISCLAIMER =
    "魔镜报告由国内首个关系AI生成，未必正确，请注意甄别\n" +
        "若涉及重度抑郁或人身安全等问题，请务必咨询专业医生"
