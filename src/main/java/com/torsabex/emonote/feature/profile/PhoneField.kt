/*
 * Single-line input bound to a phone state: each edit is cut to at most 11 characters before it is
 * stored, and a grey placeholder shows while the state is empty.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

private class PhoneField(private val phoneState: MutableState<String>) {
    @Composable operator fun invoke() {
        val phone = readPhone(phoneState)
        // take(11) counts characters, not digits, so pasting "+86 1380013800" (14 characters)
        // stores "+86 1380013", while shorter input is stored unchanged. KeyboardType.Phone only
        // picks the keyboard and does not filter what is pasted. The remembered handler keeps
        // writing to the state held when it was first created.
        BasicTextField(
            // Input is capped at 11 characters.
            value = phone, onValueChange = remember { { writePhone(phoneState, it.take(11)) } },
            textStyle = TextStyle.Default.copy(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Normal),
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            cursorBrush = SolidColor(Color.White), modifier = Modifier.fillMaxWidth(),
            decorationBox = {
                if (readPhone(phoneState).isEmpty()) {
                    // The placeholder shows only while the stored value is empty, and it is read
                    // from the state again, as in the name field.
                    Text("请输入有效手机号码", color = hex(0x7B7B7B), fontSize = 14.sp)
                }
                it()
            },
        )
    }
}

private fun readPhone(state: MutableState<String>): String = state.value

private fun writePhone(state: MutableState<String>, value: String) { state.value = value }
