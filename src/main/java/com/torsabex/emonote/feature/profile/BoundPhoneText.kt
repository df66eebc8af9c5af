/*
 * Renders the string held in a State as white 14sp text, reading it through readBoundPhone during
 * composition so the text follows later changes to the state.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class BoundPhoneText(private val boundPhoneState: State<String>) {
    @Composable operator fun invoke() {
        val boundPhone = readBoundPhone(boundPhoneState)!!
        Text(boundPhone, color = Color.White, fontSize = 14.sp)
    }
}

private fun readBoundPhone(state: State<String>): String? = state.value
