package com.torsabex.emonote.feature.mirror

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex
import dagger.hilt.android.EntryPointAccessors

/** 单例语音播放器（经 Hilt 入口点取得）。 */
@Composable
internal fun rememberMirrorVoicePlayer(): MirrorVoicePlayer {
    // The application context is the remember key, so the player lookup is not repeated when the
    // activity context changes.
    val context = LocalContext.current.applicationContext
    return remember(context) {
        EntryPointAccessors.fromApplication(context, MirrorVoicePlayerEntryPoint::class.java).mirrorVoicePlayer
    }
}

/**
 * 镜像报告的语音按钮：点按播放 / 暂停，播放中环转动、内显频谱 bars；长按 450 ms 后左右拖动可拖动进度。
 * 离开组合时停止播放。
 */
@Composable
fun MirrorVoiceButton(
    diaryId: Long,
    fetch: suspend () -> MirrorAudioState,
    modifier: Modifier = Modifier,
) {
    val player = rememberMirrorVoicePlayer()
    val view = LocalView.current
    // Reading fetch through this holder means a click always calls the newest fetch, even though
    // the click handler is not rebuilt.
    val latestFetch = rememberUpdatedState(fetch)
    val state by player.uiState.collectAsState()
    // The player is shared by every voice button. This button shows progress and playing only
    // while the player's diaryId equals its own; otherwise it looks idle.
    val mine = state.diaryId == diaryId
    val playing = mine && state.isPlaying
    var scrubbing by remember { mutableStateOf(false) }
    val visual = MirrorVoiceButtonVisualState.resolve(playing = playing, scrubbing = scrubbing)
    // The frame loop and the pointer gesture are started once, so they read state through this
    // holder instead of the value captured when they started.
    val latestState = rememberUpdatedState(state)

    DisposableEffect(player) { MirrorVoicePlayerStopOnDispose(player) }

    val engine = remember { MirrorAudioBarsEngine() }
    // Five bars, all at zero until the first frame step.
    var bars by remember { mutableStateOf(FloatArray(5)) }
    LaunchedEffect(engine) {
        // The loop runs on every frame, even when paused or when another diary is playing; the
        // engine is then stepped with active false. The time is frame nanoseconds converted to
        // seconds.
        while (true) {
            withInfiniteAnimationFrameNanos { now ->
                val s = latestState.value
                val active = s.diaryId == diaryId && s.isPlaying
                bars = engine.step(s.spectrum, active, now / 1e9)
            }
        }
    }
    val ring = rememberInfiniteTransition(label = "voiceRing")
    val angle by ring.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart),
        label = "voiceRingAngle",
    )
    val amber = hex(0xFFCC00)

    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .size(44.dp)
                .semantics { contentDescription = if (playing) "暂停语音" else "播放语音" }
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    player.toggle(diaryId, latestFetchLambda(latestFetch))
                }
                // Inside the click handler, so a scrub consumes the release before the click sees it.
                .pointerInput(player) {
                    awaitPointerEventScope {
                        while (true) {
                            awaitScrubGesture(
                                state = latestState.value,
                                onScrubbingChanged = { scrubbing = it },
                                player = player,
                                view = view,
                                referenceWidth = view.width.toFloat(),
                            )
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size(44.dp)) {
                val stroke = 2.dp.toPx()
                // The radius leaves one stroke width of margin. For example, 44dp at density 2 is
                // 88px, the stroke is 4px, so r = 40px.
                val r = size.minDimension / 2f - stroke
                if (visual.showRing) {
                    drawCircle(Color.White.copy(alpha = 0.25f), radius = r, style = Stroke(stroke))
                    // While animating, a fixed 90° arc turns with angle. Otherwise the arc shows
                    // progress from 12 o'clock: progress 0.5 gives 180°, and another diary's state
                    // gives 0.
                    val sweep = if (visual.animateRing) 90f else 360f * (if (mine) state.progress else 0f)
                    drawArc(
                        color = amber,
                        startAngle = if (visual.animateRing) angle - 90f else -90f,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(center.x - r, center.y - r),
                        size = Size(r * 2, r * 2),
                        style = Stroke(stroke),
                    )
                }
                if (visual.showBars) {
                    val barW = 3.dp.toPx()
                    val gap = 2.5.dp.toPx()
                    // Total width is 5 × 3 + 4 × 2.5 = 25dp, centred on the canvas.
                    val total = bars.size * barW + (bars.size - 1) * gap
                    val maxH = r * 1.1f
                    bars.forEachIndexed { i, v ->
                        val h = (maxH * (0.15f + 0.85f * v.coerceIn(0f, 1f)))
                        val x = center.x - total / 2f + i * (barW + gap)
                        drawRoundRect(
                            color = Color.White,
                            topLeft = Offset(x, center.y - h / 2f),
                            size = Size(barW, h),
                            cornerRadius = CornerRadius(barW / 2f),
                        )
                    }
                }
                if (visual.showPlayGlyph) {
                    val s = r * 0.55f
                    val path = Path().apply {
                        moveTo(center.x - s * 0.45f, center.y - s * 0.6f)
                        lineTo(center.x + s * 0.65f, center.y)
                        lineTo(center.x - s * 0.45f, center.y + s * 0.6f)
                        close()
                    }
                    drawPath(path, Color.White)
                }
            }
        }
        val label = when {
            !mine -> "语音转述"
            // Unavailable is checked before preparing, so it wins when both are set.
            state.unavailable -> "语音暂不可用"
            state.preparing -> "语音准备中…"
            else -> state.currentTimeText
        }
        // The fixed width keeps the row the same size as the label changes.
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.width(96.dp))
    }
}
