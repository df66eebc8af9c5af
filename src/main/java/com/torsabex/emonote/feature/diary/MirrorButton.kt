/*
 * Draws a rounded progress button that switches between two looks at a progress of 0.5. Below that
 * the button is grey, flat and not clickable; at or above it, it becomes clickable and gains
 * coloured and dark shadows, a moving gradient rim and a white fill. MirrorButton derives every
 * animated value from its progress argument and sizes everything by a screen-width scale. It draws
 * the label row over the fill through a difference-blend layer. SoundwaveBars supplies the bars at
 * the start of that row, and lerpColor blends the track and text colours by the toggle animation.
 */
package com.torsabex.emonote.feature.diary

import android.graphics.BlendMode
import android.graphics.Paint
import android.os.Build
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex
import kotlin.math.PI
import kotlin.math.sin

/**
 * Turning off the platform font padding keeps each text line close to its font size, so the two
 * stacked lines fit inside the scaled track height.
 */
private val MirrorCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * The "tnum" font feature asks for tabular figures, so every digit of the percentage label has the
 * same width and the label does not shift as the number changes.
 */
private val MirrorCompactDigitTextStyle = MirrorCompactTextStyle.copy(
    fontFeatureSettings = "tnum",
)

@Composable
fun MirrorButton(
    progress: Float,
    count: Int = 4,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The threshold is inclusive, so a progress of exactly 0.5 already counts as selected.
    val isSelected = progress >= 0.5f
    val toggleProgressState = remember { mutableFloatStateOf(if (isSelected) 1f else 0f) }
    var toggleProgress by toggleProgressState
    // This value runs from 0 to 1 or back over 500 ms whenever the selection flips. It drives the
    // track and text colours, the shadow elevations and the rim alpha.
    val toggleProgressAnimation = animateFloatAsState(
        targetValue = if (isSelected) 1f else 0f,
        animationSpec = tween(durationMillis = 500)
    )
    // The fill width eases toward the new progress over 600 ms, while the percentage text further
    // down reads the raw progress and changes at once.
    val progressAnimation = animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 600, easing = FastOutSlowInEasing)
    )
    LaunchedEffect(isSelected) {
    }

    val accent = hex(0xFF8FA3)
    val accent2 = hex(0xA2D2FF)
    // At a toggle value of 0.5 each colour channel sits halfway between the two colours; lerpColor
    // does not clamp the fraction.
    val trackBg = lerpColor(hex(0x181818), hex(0x0A0A0A), toggleProgressAnimation.value)
    val textColor = lerpColor(hex(0x888888), Color.White, toggleProgressAnimation.value)
    // The shimmer climbs from 0 to 1 every 2500 ms and then restarts at 0.
    val shimmerOffset = rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2500))
    )

    val density = LocalDensity.current
    // The scale is the screen width in dp divided by 402, clamped to 0.8..1.15. For example, 360
    // dp gives about 0.896, and 320 dp would give about 0.796, which is raised to 0.8.
    val layoutScale = (LocalConfiguration.current.screenWidthDp / 402f).coerceIn(0.8f, 1.15f)
    // Both radii are used as dp without the layout scale, unlike the track height and paddings.
    val shellRadius = 35f
    val trackHeight = 52f * layoutScale
    val trackRadius = 30f

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(shellRadius.dp))
            .then(
                if (toggleProgressAnimation.value > 0.01f) {
                    // The shadows are only attached while the toggle value is above 0.01, so a
                    // fully unselected button carries no shadow modifiers. Their elevation grows
                    // with the toggle, up to 15 dp and 18 dp.
                    Modifier
                        .shadow(
                            elevation = (toggleProgressAnimation.value * 15f).dp,
                            shape = RoundedCornerShape(shellRadius.dp),
                            ambientColor = accent.copy(alpha = 0.3f),
                            spotColor = accent.copy(alpha = 0.3f)
                        )
                        .shadow(
                            elevation = (toggleProgressAnimation.value * 18f).dp,
                            shape = RoundedCornerShape(shellRadius.dp),
                            ambientColor = Color.Black.copy(alpha = 0.6f),
                            spotColor = Color.Black.copy(alpha = 0.6f)
                        )
                } else Modifier
            )
            .clickable(enabled = isSelected) { if (isSelected) onClick() }
            .drawBehind {
                // The grey shell is painted first and the gradient on top of it. The padding after
                // drawBehind keeps a band of both visible around the track.
                val circleRadius = CornerRadius(shellRadius.dp.toPx())
                drawRoundRect(
                    color = Color(0.36f, 0.36f, 0.36f),
                    cornerRadius = circleRadius
                )
                if (toggleProgressAnimation.value > 0.01f) {
                    // The nine stops repeat their first five (indices 0 to 4) as indices 4 to 8,
                    // which lets the shimmer loop without a visible jump.
                    val gradientColors = listOf(
                        accent, Color.White, accent2, Color.White, accent,
                        Color.White, accent2, Color.White, accent
                    )
                    val shift = shimmerOffset.value
                    // The gradient spans twice the width, and its start slides from 0 to -width.
                    // At a shift of 1 the visible second half matches the first half shown at 0,
                    // so the restart looks seamless.
                    val ex = -size.width * shift
                    drawRoundRect(
                        brush = Brush.linearGradient(
                            colors = gradientColors,
                            start = Offset(ex, 0f),
                            end = Offset(ex + size.width * 2, 0f)
                        ),
                        cornerRadius = circleRadius,
                        alpha = toggleProgressAnimation.value
                    )
                }
            }
            .padding(5.dp * layoutScale)
    ) {
        // Offscreen compositing gives this track its own layer, so the difference blend of the
        // label row mixes only with the fill and track colours inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(trackHeight.dp)
                .clip(RoundedCornerShape(trackRadius.dp))
                .background(trackBg)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        ) {
            // The fill takes the animated fraction of the track width. It is white when selected
            // and a translucent grey otherwise.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progressAnimation.value)
                    .height(trackHeight.dp)
                    .background(
                        if (isSelected) Color.White else Color(0xFF737373).copy(alpha = 0.4f)
                    )
                    .clip(RoundedCornerShape(trackRadius.dp))
            )

            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .padding(start = (18f * layoutScale).dp, end = (20f * layoutScale).dp)
                    .drawWithContent {
                        // Difference blending keeps the content readable over the progress fill
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The row contents are drawn into a separate layer. When
                            // restoreToCount merges that layer back, the DIFFERENCE paint
                            // subtracts its colours from what is beneath. White text over the
                            // white fill therefore comes out black, and over the dark track it
                            // stays light.
                            val nativeCanvas = drawContext.canvas.nativeCanvas
                            val paint = Paint().apply {
                                blendMode = BlendMode.DIFFERENCE
                            }
                            val checkPoint = nativeCanvas.saveLayer(null, paint)
                            drawContent()
                            drawContext.canvas.nativeCanvas.restoreToCount(checkPoint)
                        } else {
                            // android.graphics.BlendMode needs API 29 (Q), so older devices draw
                            // the row normally, without blending.
                            drawContent()
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy((12f * layoutScale).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The bars take the same interpolated text colour, so they fade together with
                    // the labels.
                    SoundwaveBars(isSelected, textColor, layoutScale)
                    Column(
                        verticalArrangement = Arrangement.spacedBy((2f * layoutScale).dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "开启魔镜",
                            color = textColor,
                            fontSize = (18f * layoutScale).sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            style = MirrorCompactTextStyle
                        )
                        Text(
                            text = "照见自己 · 生成报告",
                            color = textColor.copy(alpha = 0.8f),
                            fontSize = (11f * layoutScale).sp,
                            maxLines = 1,
                            style = MirrorCompactTextStyle
                        )
                    }
                }
                // The weighted spacer pushes the count column to the end edge, and its minimum
                // width keeps a gap of at least 8 scaled dp from the title block.
                Spacer(modifier = Modifier.weight(1f).widthIn(min = (8f * layoutScale).dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy((2f * layoutScale).dp),
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        text = "$count 次",
                        color = textColor,
                        fontSize = (15f * layoutScale).sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MirrorCompactTextStyle
                    )
                    // toInt truncates toward zero, so a progress of 0.257 shows "25%", and values
                    // above 1 show more than 100.
                    Text(
                        text = "${(progress * 100).toInt()}%",
                        color = textColor,
                        fontSize = (12f * layoutScale).sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        style = MirrorCompactDigitTextStyle
                    )
                }
            }
        }
    }
}

/**
 * Each channel, alpha included, is blended separately with the same fraction. A fraction of 0
 * returns the start colour's channels and 1 returns the end colour's.
 */
private fun lerpColor(startColor: Color, endColor: Color, fraction: Float): Color {
    return Color(
        red = lerp(startColor.red, endColor.red, fraction),
        green = lerp(startColor.green, endColor.green, fraction),
        blue = lerp(startColor.blue, endColor.blue, fraction),
        alpha = lerp(startColor.alpha, endColor.alpha, fraction)
    )
}

/**
 * For example, lerp(0.2, 1.0, 0.5) gives 0.2 + 0.8 × 0.5 = 0.6.
 */
private fun lerp(startColor: Float, endColor: Float, fraction: Float): Float {
    return startColor + (endColor - startColor) * fraction
}

@Composable
private fun SoundwaveBars(active: Boolean, color: Color, scale: Float = 1f) {
    // The bars have their own transition, which cycles every 500 ms independently of the button's
    // shimmer.
    val infiniteTransition = rememberInfiniteTransition()
    val anim = infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(500))
    )

    // Each bar pairs a base height in dp with a phase offset, given as a fraction of one animation
    // cycle.
    val heights = listOf(8f, 14f, 10f)
    val phases = listOf(0.1f, 0.3f, 0.2f)

    Row(
        modifier = Modifier.height((14f * scale).dp),
        horizontalArrangement = Arrangement.spacedBy((2f * scale).dp),
        verticalAlignment = Alignment.Top
    ) {
        repeat(3) { i ->
            val barHeight = if (active) {
                // The sine wave in -1..1 is mapped to 0.5..1, so a wave of 0 gives a factor of
                // 0.75. Inactive bars hold 0.5, which puts the tallest bar at 7 scaled dp.
                val wave = sin((anim.value + phases[i]) * 2f * PI).toFloat()
                ((wave * 0.5f + 0.5f) * 0.5f + 0.5f).coerceIn(0.3f, 1f)
            } else 0.5f

            // Each bar's height is its base height times the scale times the factor. Because the
            // bars are centred vertically, they grow and shrink around the middle of the row,
            // which is 14 scaled dp tall.
            Box(
                modifier = Modifier
                    .width((3f * scale).dp)
                    .height((heights[i] * scale * barHeight).dp)
                    .align(Alignment.CenterVertically)
                    .clip(RoundedCornerShape((1.5f * scale).dp))
                    .background(color)
            )
        }
    }
}
