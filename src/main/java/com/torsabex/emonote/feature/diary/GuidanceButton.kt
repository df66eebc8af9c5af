/*
 * Renders a pill-shaped action button that fills from the left by a progress fraction and becomes
 * tappable once progress reaches one half. One blend value, animated between 0 and 1 as the
 * enabled state flips, drives the shadow depth, the title and track grays, and the opacity of a
 * gradient border. A separate infinite transition supplies the phase that slides that gradient.
 * The outer box paints the dark base and the border behind a 4 dp inset, and the inner track
 * stacks the fill bar under the icon, the labels and the percentage.
 */
package com.torsabex.emonote.feature.diary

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torsabex.emonote.designsystem.hex

/**
 * 立即疏导按钮：进度达到 50% 后可点击，选中时带发光阴影和流光渐变边框，内部按进度从左填充
 */
@Composable
fun GuidanceButton(
    progress: Float,
    subtitle: String = "¥99/30分钟",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The threshold is inclusive, so 0.5 enables the button and 0.49 does not; the percentage
    // label still shows values below the threshold.
    val isEnabled = progress >= 0.5f
    // Eases toward 1 over 500 ms when the button becomes enabled and back toward 0 when it is
    // disabled, so the frames in between mix the two looks.
    val selectBlend by animateFloatAsState(
        targetValue = if (isEnabled) 1.0f else 0.0f,
        animationSpec = tween(durationMillis = 500),
    )
    // Smooths changes to the fill width over 600 ms; the value is later passed directly to
    // fillMaxWidth as a fraction.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(600, easing = FastOutSlowInEasing),
    )

    val glowOrange = hex(0xE5C07B)
    val glowRed = hex(0xF9E2AF)
    val emoteYellow = glowOrange
    // Unlike the grays below, the accent follows the enabled flag and not the blend, so the icon,
    // subtitle and percentage colors switch at once.
    val accentColor = if (isEnabled) glowOrange else Color(0.4f, 0.4f, 0.4f)

    // 按选中进度在两个值之间插值
    fun lerp(start: Float, stop: Float): Float = start + (stop - start) * selectBlend

    // Blend 0 gives a 0.53 gray and blend 1 gives white; at blend 0.5 the title gray is 0.53 +
    // 0.47 × 0.5 = 0.765.
    val titleGray = lerp(0.53f, 1.0f)
    val textColor = Color(titleGray, titleGray, titleGray)
    // The track darkens as the blend rises, going from 0.094 at blend 0 to 0.039 at blend 1.
    val trackGray = lerp(0.094f, 0.039f)
    val trackColor = Color(trackGray, trackGray, trackGray)

    // 渐变流光色带：黄→白→浅黄→白→黄→白→浅黄→白→黄
    val gradientColors = listOf(
        emoteYellow, Color.White,
        glowRed, Color.White,
        emoteYellow, Color.White,
        glowRed, Color.White,
        emoteYellow,
    )
    // 流光动画
    val infiniteTransition = rememberInfiniteTransition()
    // Runs from 0 to 1 every 2500 ms and then starts again from 0, which drives the horizontal
    // offset of the border gradient.
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2500)),
    )

    // The same 0.01 cutoff also gates the border and the icon glow. At full blend, a tinted shadow
    // of 12 dp is stacked with a dark shadow of 16 dp.
    val shadowModifier = if (selectBlend > 0.01f) {
        Modifier
            .shadow(
                elevation = (selectBlend * 12).dp,
                shape = RoundedCornerShape(30.dp),
                ambientColor = glowOrange.copy(alpha = 0.25f),
                spotColor = glowOrange.copy(alpha = 0.25f),
            )
            .shadow(
                elevation = (selectBlend * 16).dp,
                shape = RoundedCornerShape(30.dp),
                ambientColor = Color.Black.copy(alpha = 0.6f),
                spotColor = Color.Black.copy(alpha = 0.6f),
            )
    } else {
        Modifier
    }

    // Padding comes last in the chain, so drawBehind paints across the whole rounded area and the
    // 4 dp inset leaves a ring of base and border visible around the inner track.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(30.dp))
            .then(shadowModifier)
            .clickable(enabled = isEnabled) { if (isEnabled) onClick() }
            .drawBehind {
                // 绘制底色
                drawRoundRect(
                    color = Color(0xFF2A2A2A),
                    cornerRadius = CornerRadius(30.dp.toPx()),
                )
                // 选中后画流光边框
                if (selectBlend > 0.01f) {
                    val brush = Brush.linearGradient(colors = gradientColors)
                    // The rectangle is twice the width and shifts left by width × phase. At phase
                    // 0 it spans 0 to 2w, at 0.5 it spans −0.5w to 1.5w, and at 1 it spans −w to
                    // w, so it always covers the visible area.
                    val offsetX = -size.width * wavePhase
                    val width2x = size.width * 2f
                    // The save and restore calls confine the rounded clip to the border drawing;
                    // without the restore, the clip would stay on the canvas for any drawing that
                    // follows.
                    drawContext.canvas.save()
                    drawContext.canvas.clipPath(
                        Path().apply {
                            // Uses the same 30 dp radius as the base so the rectangular gradient
                            // does not show past the rounded corners.
                            addRoundRect(
                                RoundRect(
                                    0f, 0f, size.width, size.height,
                                    CornerRadius(30.dp.toPx()),
                                )
                            )
                        }
                    )
                    // Setting alpha to the blend fades the border in and out together with the
                    // enabled state.
                    drawRect(
                        brush = brush,
                        topLeft = Offset(offsetX, 0f),
                        size = Size(width2x, size.height),
                        alpha = selectBlend,
                    )
                    drawContext.canvas.restore()
                }
            }
            .padding(4.dp),
    ) {
        // 内层：进度填充轨道
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(trackColor),
        ) {
            // Declared before the content Row, so the fill is placed beneath the icon and text.
            Box(
                modifier = Modifier
                    .fillMaxWidth(animatedProgress)
                    .height(50.dp)
                    .background(
                        color = if (isEnabled) Color.White.copy(alpha = 0.1f)
                            else Color(0.27f, 0.27f, 0.27f, 1f).copy(alpha = 0.5f),
                    ),
            )

            // 内容行
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon glow grows to 5 dp at full blend and uses a rectangular outline.
                    Box(
                        modifier = if (selectBlend > 0.01f) {
                            Modifier.shadow(
                                elevation = (selectBlend * 5).dp,
                                shape = RectangleShape,
                                ambientColor = emoteYellow.copy(alpha = 0.5f),
                                spotColor = emoteYellow.copy(alpha = 0.5f),
                            )
                        } else {
                            Modifier
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Headphones,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = accentColor,
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "立即疏导",
                            color = textColor,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = subtitle,
                            color = accentColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // The weighted spacer takes the leftover width, which pushes the percentage to the
                // end of the row.
                Spacer(modifier = Modifier.weight(1f))
                // Shows the raw progress rather than the animated value, and toInt truncates, so
                // 0.999 displays as 99%.
                Text(
                    text = "${(progress * 100).toInt()}%",
                    color = accentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
