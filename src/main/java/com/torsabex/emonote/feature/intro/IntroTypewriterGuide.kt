/*
 * Plays a looping two-sentence typewriter animation driven by one time value, t, which a coroutine
 * advances every frame. Each recomposition derives from t how much of the first sentence is typed,
 * whether the cursor is lit, whether three pulsing dots show and how opaque the second sentence
 * is. It then joins these into one annotated string for a single Text.
 */
package com.torsabex.emonote.feature.intro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.torsabex.emonote.designsystem.hex

import kotlinx.coroutines.delay

import kotlin.math.max
import kotlin.math.sin

@Composable
internal fun IntroTypewriterGuide(animating: Boolean = true, fontScale: Float = 1f) {
    val accent = hex(0x7B7B7B)
    // The timeline value; each write triggers recomposition, so every derived value below is
    // recomputed per frame.
    var t by remember { mutableStateOf(0f) }

    LaunchedEffect(animating) {
        if (!animating) return@LaunchedEffect
        val speed = 0.016f
        while (true) {
            delay(16L)
            // Each 16 ms tick adds 0.016, so t grows about one unit per second and wraps to 0
            // after 7.2 units (about 450 ticks), restarting the whole sequence.
            t = (t + speed) % 7.2f
            if (!animating) break
        }
    }

    val line1 = "本来好好一个周末，我为什么要答应和他出来逛书店啊"
    // Typing runs from t 0 to 2.2: at t 1.1 the ratio is 0.5 and half the characters show; past
    // 2.2 the ratio is clamped at 1.
    val line1Chars = (line1.length * (t / 2.2f).coerceAtMost(1f)).toInt()
    val line1Text = line1.take(max(0, line1Chars))
    // After typing ends, the cursor blinks until 2.8; sin(t·π/0.5) has a period of 1 unit in t, so
    // it is lit for half of each unit.
    val showCursor = t < 2.2f || (t < 2.2f + 0.6f && sin(t * Math.PI.toFloat() / 0.5f) > 0f)
    val showDots = t >= 2.2f + 0.6f && t < 4.9f
    val showLine2 = t >= 4.9f
    // Line two fades in over 0.5 units, so t 5.15 gives an alpha of 0.5.
    val line2Opacity = if (showLine2) ((t - 4.9f) / 0.5f).coerceAtMost(1f) else 0f

    val annotated = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = Color.White,
                fontSize = (14 * fontScale).sp
            )
        ) {
            append(line1Text)
        }
        // While the cursor blinks off, it is still appended with alpha 0, so the glyph keeps its
        // width and the text does not shift.
        if (t < 2.2f + 0.6f) {
            withStyle(
                SpanStyle(
                    color = Color.White.copy(alpha = if (showCursor) 0.8f else 0f),
                    fontSize = (14 * fontScale).sp
                )
            ) {
                append("｜")
            }
        }
        if (showDots) {
            for (k in 0..2) {
                // Staggered bounce phase per dot, wrapped into [0, 1)
                val phase = ((t - k * 0.16f) % 1.4f / 1.4f).let { if (it < 0f) it + 1f else it }
                // The phase stays in [0, 1), so the sine runs from 0 up to 1 and back, and the
                // alpha peaks mid-cycle. For example, dot 1 at t 3.0 has phase about 0.03 and is
                // near its 0.3 floor.
                val opacity = max(0f, sin(phase * Math.PI.toFloat()))
                withStyle(
                    SpanStyle(
                        color = accent.copy(alpha = 0.3f + opacity * 0.7f),
                        fontSize = (12 * fontScale).sp
                    )
                ) {
                    // Only the first dot gets a leading space, separating the group from the typed
                    // text.
                    append(if (k == 0) " •" else "•")
                }
            }
        }
        if (line2Opacity > 0f) {
            withStyle(
                SpanStyle(
                    color = accent.copy(alpha = line2Opacity),
                    fontSize = (14 * fontScale).sp
                )
            ) {
                append("那个时刻里，或许还有些被忽略过的部分，还没说完整。")
            }
        }
    }

    Text(
        text = annotated,
        modifier = Modifier.fillMaxWidth(),
        lineHeight = (18 * fontScale).sp
    )
}
