/*
 * Builds the send-code button label from the phone-login state, picking a countdown, a sending
 * notice or the default prompt, and makes it clickable to call the view model's sendCode only
 * while canSend is true.
 */
package com.torsabex.emonote.feature.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Suppress("UnusedTransitionTargetStateParameter")
@Composable
internal fun AnimatedContentScope.CountdownLabel(
    vm: LoginViewModel,
    uiState: State<PhoneLoginUiState>,
    counting: Boolean
) {
    val state: PhoneLoginUiState = uiState.value
    // A running countdown wins over sending, so counting with countdown 42 shows "42s" even if
    // sending is also set.
    val label = if (counting) {
        state.countdown.toString() + "s"
    } else if (state.sending) {
        "发送中"
    } else {
        "获取验证码"
    }
    val textColor = if (uiState.value.canSend) Color.White else HintGray
    val modifier = if (uiState.value.canSend) {
        // Keyed on vm, so the click lambda stays the same instance across recompositions.
        val onSend = remember(vm) { { vm.sendCode() } }
        Modifier.clickable(onClick = onSend)
    } else Modifier
    Text(label, modifier = modifier, color = textColor, fontSize = 16.sp, maxLines = 1)
}
