/*
 * Compose bottom sheets for the service flow share one skeleton. BottomPanel draws a dimmed
 * full-screen scrim with a rounded panel pinned to the bottom, and PanelButton draws the
 * pill-shaped actions. ChannelPickerSheet passes the tapped channel to onPay and disables all
 * three of its buttons while payProcessing is true. ExtendServiceSheet offers one extension button
 * and a decline button. In both sheets a tap on the scrim calls the close callback, and no flag
 * disables that tap.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

/** 底部弹层骨架：点遮罩关闭，内容贴底。 */
@Composable
private fun BottomPanel(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(interactionSource = null, indication = null) { onDismiss() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(hex(0x6B6B6BL))
                .clickable(interactionSource = null, indication = null) { }
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            content()
        }
    }
}

@Composable
private fun PanelButton(text: String, enabled: Boolean, filled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(if (filled) Color.White else Color.White.copy(alpha = 0.15f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (filled) Color.Black else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** 支付渠道选择：微信 / 支付宝；支付进行中按钮不可点。 */
@Composable
fun ChannelPickerSheet(
    payProcessing: Boolean,
    onPay: (ServicePaymentChannel) -> Unit,
    onClose: () -> Unit,
) {
    BottomPanel(onDismiss = onClose) {
        Text("选择支付方式", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // This status line appears only while a payment is in progress.
        if (payProcessing) Text("支付处理中…", color = hex(0xD9D9D9), fontSize = 14.sp)
        PanelButton("微信支付", enabled = !payProcessing, filled = true) { onPay(ServicePaymentChannel.WECHAT) }
        PanelButton("支付宝支付", enabled = !payProcessing, filled = true) { onPay(ServicePaymentChannel.ALIPAY) }
        // Cancel is disabled during processing as well, but a tap on the scrim still reaches
        // onClose through BottomPanel.
        PanelButton("取消", enabled = !payProcessing, filled = false, onClick = onClose)
    }
}

/** 续时弹层：剩余 5 分钟时提示续时 30 分钟。 */
@Composable
fun ExtendServiceSheet(
    paying: Boolean,
    onSelect: () -> Unit,
    onDismiss: () -> Unit,
) {
    BottomPanel(onDismiss = onDismiss) {
        Text("服务即将结束", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("本次服务剩余不足 5 分钟，可续时 30 分钟继续沟通。", color = hex(0xD9D9D9), fontSize = 14.sp)
        // While paying, the label changes to a processing message and only this button is
        // disabled; the decline button stays active.
        PanelButton(if (paying) "支付处理中…" else "续时 30 分钟", enabled = !paying, filled = true, onClick = onSelect)
        PanelButton("暂不需要", enabled = true, filled = false, onClick = onDismiss)
    }
}
