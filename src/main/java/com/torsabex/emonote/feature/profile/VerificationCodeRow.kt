/*
 * Draws one form row: a numeric entry field for a verification code, a thin divider, and a text
 * label that asks the view model to send a code. The class is itself a composable lambda, so the
 * caller invokes it, and it reads state that the caller owns. It writes only `code`. It only reads
 * `countdown` and `sending`, and reads `phone` only when the label is tapped. The label's text,
 * colour and clickability all come from `countdown`, `sending` and `isPhoneValid` on each
 * recomposition.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

private class VerificationCodeRow(
    private val isPhoneValid: Boolean,
    private val viewModel: AgentApplyViewModel,
    private val code: MutableState<String>,
    private val countdown: State<Int>,
    private val sending: State<Boolean>,
    private val phone: MutableState<String>,
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = code.value,
                onValueChange = { code.value = it.take(6) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle.Default.copy(
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Normal,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                decorationBox = { inner ->
                    if (code.value.isEmpty()) {
                        Text("请输入验证码", color = hex(0x7B7B7B), fontSize = 14.sp)
                    }
                    inner()
                }
            )
            Box(modifier = Modifier.width(1.dp).height(20.dp).background(hex(0x6B6B6B)))
            Text(
                when {
                    // Countdown is checked before sending, so countdown 5 with sending true shows
                    // "5s".
                    countdown.value > 0 -> "${countdown.value}s"
                    sending.value -> "发送中…"
                    else -> "获取验证码"
                },
                modifier = Modifier.then(
                    if (countdown.value == 0 && !sending.value && isPhoneValid) {
                        Modifier.clickable { viewModel.sendCode(phone.value) }
                    } else Modifier
                ),
                color = if (countdown.value > 0 || !isPhoneValid) hex(0x7B7B7B) else Color.White,
                fontSize = 14.sp,
            )
        }
    }
}
