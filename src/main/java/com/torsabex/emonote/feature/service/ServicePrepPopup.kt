/*
 * Shows a modal made of a half-transparent black scrim over the whole screen and a centred grey
 * card. The card explains that a consultant will prepare before a voice call, shows the `minutes`
 * wait in a highlighted span, and ends with a white confirm button. Tapping the scrim calls
 * `onDismiss`, tapping inside the card does nothing, and only the button calls `onConfirm`. Every
 * size in the card is multiplied by one width-derived `scale` factor, so the layout keeps its
 * proportions on narrow and wide screens.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import com.torsabex.emonote.designsystem.hex

@Composable
fun ServicePrepPopup(
    minutes: Int = 30,
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {}
) {
    val textGray = hex(0xD9D9D9)
    val accentYellow = hex(0xFFCC00)
    // Remembered so the same source survives recomposition; paired with `indication = null` below,
    // so tapping the scrim shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The card takes 74.6% of the available width, and `scale` is derived from this. For
            // example, a 360dp width gives 268.56dp and scale ≈ 0.895. A 240dp width gives
            // 179.04dp, whose ratio of 0.597 is clamped to 0.65. A 600dp width gives a ratio of
            // 1.492, which is clamped to 1.2.
            val containerWidth = maxWidth * 0.746f
            // Scale factor relative to a 300dp reference width
            val scale = (containerWidth / 300.dp).coerceIn(0.65f, 1.2f)
            
            Column(
                modifier = Modifier
                    .width(containerWidth)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                    .clip(RoundedCornerShape((32 * scale).dp))
                    .background(hex(0x6B6B6B), RoundedCornerShape((32 * scale).dp))
                    .border((1 * scale).dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape((32 * scale).dp))
                    .padding((20 * scale).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy((30 * scale).dp)
            ) {
                Text("服务准备说明", color = Color.White, fontSize = (20 * scale).sp, fontWeight = FontWeight.Bold)
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy((4 * scale).dp)) {
                    Text("专属顾问将认真阅读并深度分析笔记内容", color = textGray, fontSize = (14 * scale).sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                    Text(buildAnnotatedString {
                        withStyle(SpanStyle(color = textGray, fontSize = (14 * scale).sp, fontWeight = FontWeight.Medium)) { append("预计 ") }
                        // `minutes` is inserted as given, with a larger yellow extra-bold style
                        // that sets the number apart from the grey text around it.
                        withStyle(SpanStyle(color = accentYellow, fontSize = (20 * scale).sp, fontWeight = FontWeight.ExtraBold)) { append("${minutes}分钟") }
                        withStyle(SpanStyle(color = textGray, fontSize = (14 * scale).sp, fontWeight = FontWeight.Medium)) { append(" 后开始语音沟通") }
                    }, textAlign = TextAlign.Center)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy((2 * scale).dp)) {
                    Text("*开始前会通过短信或 App 通知", color = accentYellow, fontSize = (12 * scale).sp)
                    Text("为保证服务体验，请留意并及时上线", color = accentYellow, fontSize = (12 * scale).sp)
                }
                // `200 * scale.dp` multiplies an Int by a Dp through the imported `times`. The
                // result is the same as `(200 * scale).dp`, for example 180dp at scale 0.9.
                Box(
                    modifier = Modifier.width(200 * scale.dp).height((40 * scale).dp).clip(RoundedCornerShape((20 * scale).dp))
                        .background(Color.White).clickable { onConfirm() },
                    contentAlignment = Alignment.Center
                ) { Text("确认开始", color = hex(0x1A1A1A), fontSize = (14 * scale).sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
