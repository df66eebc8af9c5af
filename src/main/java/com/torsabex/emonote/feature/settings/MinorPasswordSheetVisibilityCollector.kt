/*
 * Turns sheet state changes into one dismissal callback, ignoring the Hidden state that comes
 * before the sheet is ever shown.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Dismisses the password sheet when it becomes hidden after having been shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class MinorPasswordSheetVisibilityCollector(
    private val dismissSheet: () -> Unit,
    private val hasBeenVisibleState: MutableState<Boolean>
) : FlowCollector<SheetValue> {
    override suspend fun emit(value: SheetValue) {
        // Any value other than Hidden marks the sheet as having been shown.
        if (value != SheetValue.Hidden) {
            setMinorPasswordSheetHasBeenVisible(hasBeenVisibleState, true)
        } else if (minorPasswordSheetHasBeenVisible(hasBeenVisibleState)) {
            dismissSheet()
        }
    }
}
