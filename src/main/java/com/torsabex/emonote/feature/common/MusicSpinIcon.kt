/*
 * Draws a white music-note icon that spins at degPerSec while isPlaying is true and stops, at half
 * opacity, when it is false. The angle comes from elapsed time, not from adding a step each frame.
 * A start timestamp is taken when playing begins. On stop, the elapsed rotation is folded into the
 * stored base angle, so the next spin resumes from where the last one ended.
 */
package com.torsabex.emonote.feature.common

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.isActive
import com.torsabex.emonote.R

@Composable
fun MusicSpinIcon(
    isPlaying: Boolean,
    size: Dp = 14.dp,
    degPerSec: Float = 45f
) {
    val baseRotation = remember { mutableFloatStateOf(0f) }
    // Zero means no spin is in progress; any other value is the System.nanoTime reading at which
    // the current spin began.
    val anchorNanos = remember { mutableLongStateOf(0L) }
    val angle = remember { mutableFloatStateOf(baseRotation.floatValue) }

    if (isPlaying) {
        // Toggling isPlaying swaps which of the two effects is in composition, cancelling one and
        // launching the other.
        LaunchedEffect(Unit) {
            if (anchorNanos.longValue == 0L) {
                anchorNanos.longValue = nowNanos()
            }
            while (isActive) {
                // For example, 2 seconds at 45 degrees per second adds 90 degrees to the base
                // angle.
                val deltaSec = (nowNanos() - anchorNanos.longValue) / 1_000_000_000f
                angle.floatValue = baseRotation.floatValue + deltaSec * degPerSec
                withInfiniteAnimationFrameMillis { /* drive next frame */ }
            }
        }
    } else {
        LaunchedEffect(Unit) {
            if (anchorNanos.longValue != 0L) {
                val deltaSec = (nowNanos() - anchorNanos.longValue) / 1_000_000_000f
                baseRotation.floatValue += deltaSec * degPerSec
                angle.floatValue = baseRotation.floatValue
                anchorNanos.longValue = 0L
            }
        }
    }

    Icon(
        painter = painterResource(id = R.drawable.ic_music_note),
        contentDescription = if (isPlaying) "暂停音乐" else "播放音乐",
        modifier = Modifier
            .size(size)
            .rotate(angle.floatValue)
            .alpha(if (isPlaying) 1f else 0.5f),
        tint = Color.White
    )
}

private fun nowNanos(): Long = System.nanoTime()
