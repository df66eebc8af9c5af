/*
 * Draws a single-line text field bound to a caller-owned wechat state and writes every edit
 * straight back, with no length limit or keyboard type. The placeholder comes from
 * WechatPlaceholderDecoration, which reads the same state object, so the hint disappears as soon
 * as any text is entered.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class WechatField(
    private val wechat: MutableState<String>,
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        BasicTextField(
            value = wechat.value,
            onValueChange = { wechat.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle.Default.copy(
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Normal,
            ),
            singleLine = true,
            cursorBrush = SolidColor(Color.White),
            decorationBox = WechatPlaceholderDecoration(wechat)
        )
    }
}
