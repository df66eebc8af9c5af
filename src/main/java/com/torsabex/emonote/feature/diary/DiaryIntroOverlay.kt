/*
 * Shows an intro overlay for the diary screen: a full-screen tappable layer with a centred card
 * that explains how writing more fills the mirror's progress bar. An entry effect scales and fades
 * the card in, animates a demo progress value to 0.56, and then reveals a tooltip bubble above the
 * demo row. The demo row passes that live value to MirrorButton and lights up the service button
 * once it reaches 0.5. Tapping the layer or the start button records the overlay through
 * DiaryIntroGate.markShown, and a second effect then plays the exit animation before calling
 * onDismiss.
 */
package com.torsabex.emonote.feature.diary

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.designsystem.SourceHanSerif
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DiaryIntroOverlay(context: Context, userId: Long?, onDismiss: () -> Unit) {
    // Scale and alpha start at 0.92 and 0, so the card first composes small and invisible. The
    // exit effect animates back to these same values, so the closing motion mirrors the opening.
    val cardScale = remember { Animatable(0.92f) }
    val progress = remember { Animatable(0f) }
    val cardAlpha = remember { Animatable(0f) }
    // Despite its name this is a Boolean switch. Setting it to true drives alpha from 0 to 1 and
    // scale from 0.7 to 1 together, both through springs. A damping ratio of 0.7 is below 1, so
    // the bubble overshoots slightly before it settles.
    val buttonAlpha = remember { mutableStateOf(false) }
    val buttonAlphaValue by animateFloatAsState(
        if (buttonAlpha.value) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.7f)
    )
    val buttonScale by animateFloatAsState(
        if (buttonAlpha.value) 1f else 0.7f,
        animationSpec = spring(dampingRatio = 0.7f)
    )
    // Read during composition, so it is re-evaluated on every frame of the progress animation.
    // Because the target is 0.56, just above 0.5, the demo button lights up shortly before the bar
    // stops.
    val isEnabled = progress.value >= 0.5f

    // Keyed on Unit, so it runs once each time the overlay enters composition. The two launched
    // fades run alongside the delay. Progress starts 200 ms after the 300 ms fade-in ends, and
    // animateTo suspends for its full 1300 ms. The bubble therefore appears about 500 + 1300 + 200
    // = 2000 ms after entry.
    LaunchedEffect(Unit) {
        launch { cardScale.animateTo(1f, tween(300)) }
        launch { cardAlpha.animateTo(1f, tween(300)) }
        delay(500)

        progress.animateTo(
            targetValue = 0.56f,
            animationSpec = tween(1300, easing = FastOutSlowInEasing)
        )

        delay(200)

        buttonAlpha.value = true
    }

    // Dismissal is routed through state rather than done directly, so the exit animation can run
    // inside a coroutine scoped to this composable.
    val dismissRequested = remember { mutableStateOf(false) }

    // On the first run the value is false, so nothing happens. The effect restarts only when the
    // flag flips to true. The two 200 ms animations run in parallel, and delay(200) waits them out
    // before onDismiss. Starting a new animateTo on cardScale or cardAlpha cancels any entry
    // animation still running on it. Further taps set the flag to true again, which does not
    // restart the effect.
    LaunchedEffect(dismissRequested.value) {
        if (dismissRequested.value) {
            launch { cardScale.animateTo(0.92f, tween(200)) }
            launch { cardAlpha.animateTo(0f, tween(200)) }
            delay(200)
            onDismiss()
        }
    }

    // markShown runs immediately on every tap, before the exit animation. The overlay is therefore
    // recorded even if it leaves composition before onDismiss is reached.
    fun dismiss() {
        DiaryIntroGate.markShown(context, userId)
        dismissRequested.value = true
    }

    // 全屏遮罩
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.001f)) // 极浅的透明背景，提供给可点击区域
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { dismiss() },
        contentAlignment = Alignment.Center
    ) {
        // The graphicsLayer lambda reads the Animatable values in the draw phase, so each
        // animation frame only redraws the layer instead of recomposing the card. Because shadow,
        // clip, background and border come after the layer, they scale and fade with it.
        Column(
            modifier = Modifier
                .width(342.dp)
                .graphicsLayer {
                    scaleX = cardScale.value
                    scaleY = cardScale.value
                    alpha = cardAlpha.value
                }
                .shadow(16.dp, RoundedCornerShape(32.dp), ambientColor = Color.Black.copy(alpha = 0.5f), spotColor = Color.Black.copy(alpha = 0.5f))
                .clip(RoundedCornerShape(32.dp))
                .background(Color(0xFF1C1C1E).copy(alpha = 0.85f))
                .drawBehind {
                    // Placed after the background, this 10% white fill is drawn over the dark
                    // translucent base and lightens it.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.1f),
                        cornerRadius = CornerRadius(32.dp.toPx())
                    )
                }
                .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(32.dp))
                .padding(vertical = 30.dp),
            verticalArrangement = Arrangement.spacedBy(25.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "在这里写下你的心事",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
                Spacer(Modifier.size(5.dp))
                Text(
                    "写的越具体，魔镜越懂你",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black
                )
            }

            // A fixed 300 by 140 dp demo panel that holds the tooltip and a preview of the mirror
            // and service buttons.
            Box(
                modifier = Modifier
                    .size(300.dp, 140.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(hex(0x1A1A1A)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only alpha and scale change here. The bubble keeps its layout space while
                    // hidden, so the row below does not shift when it appears.
                    Column(
                        modifier = Modifier.graphicsLayer {
                            alpha = buttonAlphaValue
                            scaleX = buttonScale
                            scaleY = buttonScale
                        },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .height(25.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(Color.White)
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "当进度达50%即可开启魔镜",
                                color = hex(0x1A1A1A),
                                fontSize = 10.sp,
                                fontFamily = SourceHanSerif
                            )
                        }

                        // 用 Canvas 画向下箭头（尖朝下）
                        CanvasDownTriangle(
                            modifier = Modifier.size(width = 11.dp, height = 6.dp),
                            color = Color.White
                        )
                    }
                    // Scale affects drawing only. The row is still measured at full size, so the
                    // panel lays it out as if it were unscaled and the shrunken buttons sit
                    // centred within that space.
                    Row(
                        modifier = Modifier.scale(0.74f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Receives progress.value on each recomposition, so the bar fills in step
                        // with the entry animation.
                        MirrorButton(progress.value, 9, modifier = Modifier.width(215.dp))
                        DemoServiceButton(isEnabled, hex(0x7B7B7B))
                    }
                }
            }

            Column(
                modifier = Modifier.width(180.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "不只是写下发生了什么",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontFamily = SourceHanSerif
                )
                Text(
                    "更是写下你心里的感受、那些细小的动作，以及没说出口的话... 即使魔镜已可开启",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontFamily = SourceHanSerif,
                    textAlign = TextAlign.Center
                )
                Text(
                    "你也可以继续补充那些未尽的心声",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontFamily = SourceHanSerif
                )
            }

            // Calls the same dismiss() as the backdrop, so both paths record the gate and play the
            // same exit.
            Box(
                modifier = Modifier
                    .size(200.dp, 40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(20.dp))
                    .clickable(onClick = { dismiss() }),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "开始",
                    color = hex(0x1A1A1A),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * The opaque dark fill is drawn first so the lighter translucent layer on top looks the same
 * whatever is behind the card. That layer is stronger when enabled (0.35 vs 0.2). When enabled,
 * the border also thickens from 0.2 dp to 1 dp and turns semi-white.
 */
@Composable
private fun DemoServiceButton(enabled: Boolean, inactiveColor: Color) {
    Column(
        modifier = Modifier
            .size(80.dp, 55.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(hex(0x1A1A1A))
            .background(hex(0xDBDBDB, if (enabled) 0.35f else 0.2f))
            .border(
                if (enabled) 1.dp else 0.2.dp,
                if (enabled) Color.White.copy(alpha = 0.6f) else AppColor.phoneButtonBorder,
                RoundedCornerShape(20.dp)
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Filled.Headphones,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) Color.White else inactiveColor
        )
        Text(
            "开启服务",
            color = if (enabled) Color.White else inactiveColor,
            fontSize = 12.sp
        )
    }
}

/**
 * The path runs from the top-left to the top-right corner, then down to the bottom-centre, and
 * closes into a filled triangle pointing down. In the 11 by 6 dp box used above, that gives an 11
 * dp base and a point 6 dp lower under the bubble.
 */
@Composable
private fun CanvasDownTriangle(modifier: Modifier, color: Color) {
    Box(
        modifier = modifier.drawBehind {
            val path = Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width / 2, size.height)
                close()
            }
            drawPath(path, color = color)
        }
    )
}
