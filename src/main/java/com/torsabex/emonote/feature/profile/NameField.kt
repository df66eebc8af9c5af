/*
 * Single-line white text input bound to a name state: each edit is written straight back to the
 * state, and a grey placeholder shows while the state is empty.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

private class NameField(private val nameState: MutableState<String>) {
    @Composable operator fun invoke() {
        val name = readName(nameState)
        // remember keeps one change handler across recompositions, so the field gets a stable
        // callback; that handler writes to the state held by the instance that first created it.
        BasicTextField(
            value = name, onValueChange = remember { { writeName(nameState, it) } },
            textStyle = TextStyle.Default.copy(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Normal),
            singleLine = true, cursorBrush = SolidColor(Color.White), modifier = Modifier.fillMaxWidth(),
            decorationBox = {
                if (readName(nameState).isEmpty()) {
                    // The decoration reads the state again instead of reusing name, so the
                    // placeholder check uses the value at the time the decoration itself is
                    // composed.
                    Text("请输入您的姓名", color = hex(0x7B7B7B), fontSize = 14.sp)
                }
                it()
            },
        )
    }
}

private fun readName(state: MutableState<String>): String = state.value

private fun writeName(state: MutableState<String>, value: String) { state.value = value }
