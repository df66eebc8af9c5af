/*
 * Lets the user drag the floating ball. Movement builds up in a shared temporary offset, and only
 * when the drag ends is it added to the controller's stored ball position.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// 拖动时累积临时偏移，松手后并入悬浮球位置
internal suspend fun PointerInputScope.detectBallDrag(
	controller: CallController,
	dragOffset: MutableState<Offset>,
) {
	// Every path resets the temporary offset to zero. A cancelled drag throws it away without
	// moving the ball.
	detectDragGestures(
		onDrag = { change, dragAmount ->
			change.consume()
			dragOffset.value = dragOffset.value + dragAmount
		},
		onDragEnd = {
			controller.updateBallOffset(controller.ballOffset + dragOffset.value)
			dragOffset.value = Offset.Zero
		},
		onDragCancel = {
			dragOffset.value = Offset.Zero
		},
	)
}
