/*
 * Draws an animated pill-shaped progress button whose glow, gradient border, fill and text colors
 * change once progress reaches one half. MirrorButton works out a scale from the container width.
 * In drawBehind it then layers blurred shadows from drawIosShadow, a grey base, a sliding gradient
 * while glowing, and an inset dark fill that leaves a ring as the border. Above that sit a
 * progress fill bar and a row holding SoundwaveBars and the labels, whose colors come from
 * regionColor. MirrorButton and SoundwaveBars each run their own loop that writes the wall-clock
 * time into state about every 16 ms, and each recomposition reads it to get the animation phase.
 */
package com.torsabex.emonote.feature.intro

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.sin

/**
 * Ease-in curve used only by the glow tween: the fade starts slowly and reaches full speed at the
 * end.
 */
private val MirrorEaseIn = CubicBezierEasing(0.42f, 0f, 1f, 1f)
private val MirrorCompactTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
/**
 * The tnum feature selects tabular figures, so each digit has the same width and the percentage
 * text keeps a steady width as its value changes.
 */
private val MirrorCompactDigitTextStyle = MirrorCompactTextStyle.copy(fontFeatureSettings = "tnum")

@Composable
fun MirrorButton(
    progress: Float = 0f,
    count: Int = 9,
    animating: Boolean = true,
    containerSize: IntSize = IntSize.Zero,
) {
    val density = LocalDensity.current
    val pinkAccent = hex(0xFF8FA3)
    val blueAccent = hex(0xA2D2FF)
    // This single threshold decides the glow target, the fill color and whether the soundwave bars
    // move; a progress of exactly 0.5 already counts as active.
    val isActive = progress >= 0.5f
    // The glow runs from 0 to 1 over 500 ms and drives the outer alpha, the shadows, the gradient,
    // the inner shade and the text tint together.
    val glow = animateFloatAsState(
        targetValue = if (isActive) 1f else 0f,
        animationSpec = tween(500, easing = MirrorEaseIn),
        label = "glow",
    )

    // Interpolates between two values by the current glow amount
    fun lerp(start: Float, stop: Float): Float = start + (stop - start) * glow.value

    // Updated roughly every frame while animating to drive the gradient sweep
    val ticker = remember { mutableLongStateOf(0L) }
    // Keyed on animating, so the effect restarts when that flag flips; when it is false the loop
    // is skipped and the ticker freezes at its last value. The loop is cancelled when the
    // composable leaves composition.
    LaunchedEffect(animating) {
        if (animating) {
            while (true) {
                ticker.longValue = System.currentTimeMillis()
                delay(16)
            }
        }
    }
    // Position within a 2.5 s cycle; for example, a time ending in 1250 ms gives 0.5. Before the
    // first tick the ticker is 0, which gives flow 0.
    val flow = (ticker.longValue % 2500) / 2500f
    // Keeps 76 dp free on each side; for example, 1080 px at density 2.75 is about 392.7 dp, which
    // leaves about 240.7 dp. Narrow containers clamp to zero, and an unmeasured container falls
    // back to 300 dp.
    val maxButtonWidth = if (containerSize.width > 0) {
        val widthDp = containerSize.width / density.density
        max(0f, widthDp - 76f * 2f).dp
    } else {
        300.dp
    }
    // Scale relative to a 250 dp width; 240.7 dp gives about 0.963, while the 300 dp fallback
    // gives 1.2, which is clamped to 1.18.
    val scale = (maxButtonWidth.value / 250f).coerceIn(0.82f, 1.18f)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .widthIn(max = maxButtonWidth)
            .height((62 * scale).dp)
            .alpha(lerp(0.7f, 1f))
            .drawBehind {
                val current = glow.value
                // Shadows are skipped while the glow is nearly zero; drawIosShadow also returns on
                // its own once the blur is at most half a pixel.
                if (current > 0.01f) {
                    // Both shadows are passed in dp and converted inside drawIosShadow. The pink
                    // halo is centred, and the black one drops up to 10 dp times scale downward as
                    // the glow grows.
                    drawIosShadow(pinkAccent.copy(alpha = current * 0.3f), 15f * scale * current, 0f, 0f, 35f * scale, density)
                    drawIosShadow(Color.Black.copy(alpha = current * 0.6f), 18f * scale * current, 0f, 10f * scale * current, 35f * scale, density)
                }
                val corner = (35 * scale).dp.toPx()
                val stroke = (5 * scale).dp.toPx()
                val w = size.width
                val h = size.height
                // Grey base covering the whole box; it is visible only as the ring left around the
                // inset fill drawn last.
                drawRoundRect(
                    color = Color(red = 0.36f, green = 0.36f, blue = 0.36f),
                    cornerRadius = CornerRadius(corner),
                )

                glow.value.let { g ->
                    if (g > 0.01f) {
                        // Nine stops that repeat pink, white, blue, white twice and end on pink.
                        val colors = listOf(
                            pinkAccent, Color.White,
                            blueAccent, Color.White,
                            pinkAccent, Color.White,
                            blueAccent, Color.White,
                            pinkAccent
                        )

                        // The gradient spans twice the width and slides across as flow goes from 0 to 1
                        val span = 2 * w
                        // For example, with w = 200 and flow = 0.25, startX is -100 and endX is
                        // 300.
                        val startX = span * flow - w
                        val endX = span + startX
                        // Stops are spaced evenly at i / 8: 0, 0.125, and so on up to 1.
                        val pathColors = colors.mapIndexed { i, c -> (i.toFloat() / (colors.size - 1)) to c }.toTypedArray()

                        // Painted over the grey base with alpha g, so the colored ring fades in
                        // along with the glow.
                        drawRoundRect(
                            brush = Brush.linearGradient(
                                *pathColors,
                                start = Offset(startX, 0f),
                                end = Offset(endX, 0f)
                            ),
                            cornerRadius = CornerRadius(corner),
                            alpha = g
                        )
                    }
                }
                // The inner fill darkens from a grey of 0.094 to 0.039 as the glow rises.
                val shade = lerp(0.094f, 0.039f)
                // Inset by stroke on every side, so only a ring of the layers below shows as the
                // border. The inner corner of 30 times scale is the outer 35 minus the 5 dp
                // stroke, which keeps the ring evenly wide around the curves.
                drawRoundRect(
                    color = Color(
                        red = shade,
                        green = shade,
                        blue = shade,
                    ),
                    topLeft = Offset(stroke, stroke),
                    size = Size(w - stroke * 2f, h - stroke * 2f),
                    cornerRadius = CornerRadius((30 * scale).dp.toPx()),
                )
            },
    ) {
        // Padding equals the stroke and the clip radius equals the inner corner, so the fill bar
        // stays inside the ring.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding((5 * scale).dp)
                .clip(RoundedCornerShape((30 * scale).dp)),
        ) {
            // No bar is drawn at zero progress, and the width fraction is clamped to 0..1. The bar
            // is white when active and translucent grey below one half.
            if (progress > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .background(if (isActive) Color.White else Color(0.45f, 0.45f, 0.45f).copy(alpha = 0.4f)),
                )
            }

            // Text turns dark once the progress fill passes the given position
            fun regionColor(threshold: Float): Color {
                // A ramp 0.12 wide centred on the threshold. For 0.22, t goes from 0 at progress
                // 0.16 to 1 at 0.28, and progress 0.22 gives 0.5; for 0.88 the ramp runs from 0.82
                // to 0.94.
                val t = ((progress - (threshold - 0.06f)) / 0.12f).coerceIn(0f, 1f)
                val base = lerp(Color.White, Color(0xFF333333), t)
                // With no glow the text is translucent white whatever the fill; the
                // dark-over-white shift shows only in proportion to the glow.
                return lerp(Color.White.copy(alpha = 0.53f), base, glow.value)
            }

            val titleColor = regionColor(0.22f)
            val countColor = regionColor(0.88f)

            // SpaceBetween pushes the icon and title group to the start and the count column to
            // the end.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = (18 * scale).dp, end = (20 * scale).dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy((12 * scale).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SoundwaveBars(active = isActive, animating = animating, color = titleColor, scale = scale)
                    Column(
                        verticalArrangement = Arrangement.spacedBy((2 * scale).dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("开启魔镜", color = titleColor, fontSize = (18 * scale).sp, fontWeight = FontWeight.SemiBold, style = MirrorCompactTextStyle)
                        // The subtitle takes 80% of the title color's alpha, so it stays dimmer
                        // through every tint change.
                        Text("照见自己 · 生成报告", color = titleColor.copy(alpha = titleColor.alpha * 0.8f), fontSize = (11 * scale).sp, style = MirrorCompactTextStyle)
                    }
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy((2 * scale).dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Text("$count 次", color = countColor, fontSize = (15 * scale).sp, fontWeight = FontWeight.SemiBold, style = MirrorCompactTextStyle)
                    // The percentage is truncated, not rounded: 0.999 shows as 99%.
                    Text("${(progress * 100).toInt()}%", color = countColor, fontSize = (12 * scale).sp, fontWeight = FontWeight.Medium, style = MirrorCompactDigitTextStyle)
                }
            }
        }
    }
}

/**
 * Three thin rounded bars that pulse in height while active and rest at half height otherwise.
 */
@Composable
private fun SoundwaveBars(active: Boolean, animating: Boolean, color: Color, scale: Float) {
    val baseHeights = listOf(8f, 14f, 10f)
    val phaseOffsets = listOf(0.1f, 0.3f, 0.2f)
    // This ticker is separate from MirrorButton's, so each instance runs a second 16 ms loop.
    val ticker = remember { mutableLongStateOf(0L) }

    LaunchedEffect(animating) {
        if (animating) {
            while (true) {
                ticker.longValue = System.currentTimeMillis()
                delay(16)
            }
        }
    }
    // Milliseconds since the epoch reduced to the current second and turned into seconds; one
    // second is a full sine cycle, so the wrap is seamless and the float stays precise.
    val time = (ticker.longValue % 1000) / 1000f

    // The fixed 14 dp row height equals the tallest base height, and vertical centring makes the
    // bars grow outward from the middle.
    Row(
        modifier = Modifier.height((14 * scale).dp),
        horizontalArrangement = Arrangement.spacedBy((2 * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until 3) {
            val factor = if (active) {
                // Dividing by 0.5 turns π into 2π per second, one full cycle. Each offset of 0.1 s
                // shifts a bar by 36 degrees.
                val phase = (phaseOffsets[i] + time) * Math.PI.toFloat() / 0.5f
                // The sine is mapped to 0..1 and then to a factor between 0.5 and 1; the middle
                // bar ranges from 7 to 14 dp before scaling.
                0.5f + (sin(phase) * 0.5f + 0.5f) * 0.5f
            } else {
                // Inactive bars are held at 4, 7 and 5 dp before scaling.
                0.5f
            }
            Box(
                modifier = Modifier
                    .width((3 * scale).dp)
                    .height((baseHeights[i] * factor * scale).dp)
                    .clip(RoundedCornerShape((3 * scale).dp))
                    .background(color),
            )
        }
    }
}

/**
 * iOS-style soft shadow drawn as a blurred round rect on the native canvas.
 *
 * @param shadowRadius The blur radius in dp — larger values produce a wider, softer shadow.
 * @param offsetX Horizontal offset in dp (positive = right).
 * @param offsetY Vertical offset in dp (positive = down).
 */
private fun DrawScope.drawIosShadow(
    color: Color,
    shadowRadius: Float,
    offsetX: Float,
    offsetY: Float,
    cornerRadius: Float,
    density: Density,
) {
    // All inputs are in dp and become pixels here; the early return skips blurs too small to
    // matter, such as at the very start of the glow fade.
    val r = shadowRadius * density.density
    if (r <= 0.5f) return
    val dx = offsetX * density.density
    val dy = offsetY * density.density
    val cr = cornerRadius * density.density

    // A new framework Paint is built on each call. Its NORMAL blur spreads the color by about r
    // both inside and outside the shape's edge.
    val paint = Paint().apply {
        isAntiAlias = true
        this.color = color.toArgb()
        maskFilter = BlurMaskFilter(r, BlurMaskFilter.Blur.NORMAL)
    }
    // The rectangle matches the drawing area shifted by dx and dy, using the same corner radius on
    // both axes.
    drawContext.canvas.nativeCanvas.drawRoundRect(
        dx, dy, size.width + dx, size.height + dy, cr, cr, paint,
    )
}
