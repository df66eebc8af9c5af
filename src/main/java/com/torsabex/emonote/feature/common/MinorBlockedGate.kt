/*
 * Blocks the user until a minor restriction is cleared, either by real-name verification or by
 * entering the minor-protection password. On success, both paths call onResolved and then
 * onDismiss.
 */
package com.torsabex.emonote.feature.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.feature.diary.RealNameVerificationModal
import com.torsabex.emonote.feature.settings.MinorPasswordSheet
import com.torsabex.emonote.feature.settings.MinorProtectionSettingsViewModel

@Composable
fun MinorBlockedGate(enabled: Boolean, realNameRequired: Boolean, onDismiss: () -> Unit, onResolved: () -> Unit) {
    // Nothing is composed while the gate is disabled, so the mode below is captured afresh the
    // next time it appears.
    if (!enabled) return
    // Keeps the first value, so the gate doesn't switch modes while it is shown.
    val realName = remember { realNameRequired }
    if (realName) {
        RealNameVerificationModal(onVerified = { onResolved(); onDismiss() }, onDismiss = onDismiss)
    } else {
        val vm: MinorProtectionSettingsViewModel = hiltViewModel()
        val state by vm.ui.collectAsState()
        // The password turns protection off through the view model. Only that success callback
        // resolves the gate, since the sheet's own onResolved does nothing.
        MinorPasswordSheet(current = false, busy = state.busy, onDismiss = onDismiss, onResolved = {}, onSubmit = { password -> vm.setProtection(false, password) { onResolved(); onDismiss() } })
        // Errors show over the sheet until either way of dismissing the dialog clears them.
        state.error?.let { error ->
            AlertDialog(
                onDismissRequest = vm::clearError,
                confirmButton = { TextButton(onClick = vm::clearError) { Text("确定") } },
                text = { Text(error) },
            )
        }
    }
}
