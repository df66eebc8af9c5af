/*
 * Wraps a text field's inner content and adds a grey placeholder ahead of it while the code state
 * is empty.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

private class CodeFieldDecoration(private val codeState: MutableState<String>) {
    @Composable operator fun invoke(inner: @Composable () -> Unit) {
        // The state is read here during composition, so the placeholder appears or disappears as
        // the typed code changes.
        if (readCode(codeState).isEmpty()) {
            Text("验证码", color = hex(0x7B7B7B), fontSize = 14.sp)
        }
        inner()
    }
}

private fun readCode(state: MutableState<String>): String = state.value
