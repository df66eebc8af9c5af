/*
 * Renders a lazy-list header item: an intro video area 226dp tall, a gradient that fades its lower
 * half into the dark background, and a small round play/pause button in the bottom-right corner.
 * ServiceIntro builds a remembered VideoHeaderItemContent holding the colour, gradient height,
 * loader and a State that tracks isPlaying, then calls its Content in the item scope. Tapping the
 * button calls toggle on the loader, and the icon reads the State so it follows the latest
 * isPlaying passed in.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds what Content needs; playing is a State rather than a Boolean so one instance can be kept
 * across recompositions while the icon still updates.
 */
private class VideoHeaderItemContent(
    private val dark: Color,
    private val headerPx: Float,
    private val video: ServiceIntroVideoLoader,
    private val playing: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
            // Video header with fade gradient at bottom
            Box(modifier = Modifier.fillMaxWidth().height(226.dp)) {
                ServiceIntroVideoHeader(headerHeight = 226.dp)
                // Fade gradient from transparent into the dark background color
                val grad = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0.00f to Color.Transparent,
                        0.50f to Color.Transparent,
                        0.58f to dark.copy(alpha = 0.05f),
                        0.65f to dark.copy(alpha = 0.13f),
                        0.72f to dark.copy(alpha = 0.25f),
                        0.79f to dark.copy(alpha = 0.42f),
                        0.86f to dark.copy(alpha = 0.62f),
                        0.93f to dark.copy(alpha = 0.82f),
                        1.00f to dark
                    ),
                    startY = 0f, endY = headerPx
                )
                // This box paints the gradient over the whole header: the top half stays
                // transparent, then alpha rises in steps to solid dark at the bottom. Stops are
                // fractions of headerPx, so 0.50 means headerPx / 2 pixels down.
                Box(modifier = Modifier.fillMaxSize().background(grad))
                // Play/Pause button
                val toggle = remember(video) { { video.toggle() } }
                // A 20dp corner radius on a 30dp box is more than half its size, so the button is
                // drawn as a circle.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 24.dp, bottom = 16.dp)
                        .size(30.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = 0.1f))
                        .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
                        .clickable(onClick = toggle),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows Pause while playing and PlayArrow otherwise, reading playing.value
                    // here so a change in isPlaying updates the icon.
                    Icon(
                        if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                }
            }
    }
}

/** 顾问详情页顶部的介绍视频条目（[VideoHeaderItemContent] 的入口）。 */
@Composable
fun LazyItemScope.ServiceIntro(dark: Color, headerPx: Float, loader: ServiceIntroVideoLoader, isPlaying: Boolean) {
    // Keeps one State object whose value is replaced on each recomposition, so the remembered
    // content sees the newest isPlaying without being rebuilt.
    val playing = rememberUpdatedState(isPlaying)
    // The instance is rebuilt only when dark, headerPx or loader change; isPlaying is left out
    // because it reaches the content through the State.
    val content = remember(dark, headerPx, loader) { VideoHeaderItemContent(dark, headerPx, loader, playing) }
    // with brings the instance into scope so its LazyItemScope extension Content runs with this
    // function's LazyItemScope receiver.
    with(content) { Content() }
}
