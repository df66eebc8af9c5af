/*
 * Decoration box for the wechat field: it draws a muted hint while the shared state is empty, then
 * always calls inner so the editable text still renders and accepts input.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

internal class WechatPlaceholderDecoration(
    private val wechat: MutableState<String>,
) : @Composable ((@Composable () -> Unit) -> Unit) {
    @Composable
    override operator fun invoke(inner: @Composable () -> Unit) {
        if (wechat.value.isEmpty()) {
            Text("请输入您的微信号", color = hex(0x7B7B7B), fontSize = 14.sp)
        }
        inner()
    }
}
