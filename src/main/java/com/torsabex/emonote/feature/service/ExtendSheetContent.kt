/*
 * Shows the extend-service sheet. The purchasing flag sets its paying state, and a selection opens
 * the channel picker.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AnimatedVisibilityScope.ExtendSheetContent(
	controller: CallController,
	extendPurchasing: MutableState<Boolean>,
	showChannelPicker: MutableState<Boolean>,
) {
	// Dismissal tells the controller to close the sheet and also clears the purchasing flag.
	ExtendServiceSheet(
		paying = extendPurchasing.value,
		onSelect = { showChannelPicker.value = true },
		onDismiss = {
			controller.dismissExtendSheet()
			extendPurchasing.value = false
		},
	)
}
