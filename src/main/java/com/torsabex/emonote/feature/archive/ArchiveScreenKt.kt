package com.torsabex.emonote.feature.archive

import android.view.MotionEvent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

// Top-level helpers of the archive screen: small state accessors, the exit animation,
// the touch handling for the drag gesture and the drawing of the offset layer.
private fun readOffsetY(state: MutableFloatState): Float = state.floatValue

private fun readDragOffset(state: MutableFloatState): Float = state.floatValue

private fun readStartX(state: MutableFloatState): Float = state.floatValue

private fun readStartY(state: MutableFloatState): Float = state.floatValue

private fun readIsDragging(state: MutableState<Boolean>): Boolean = state.value

private fun setIsDragging(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun readIsDragLocked(state: MutableState<Boolean>): Boolean = state.value

private fun setIsDragLocked(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun readCanStartDrag(state: MutableState<Boolean>): Boolean = state.value

private fun setCanStartDrag(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun readPhase(state: MutableState<String>): String = state.value

// Snaps the entry animation to the current drag position, then slides the screen out and saves.
private fun startExit(
	model: ArchiveViewModel,
	scope: CoroutineScope,
	phaseState: MutableState<String>,
	animatable: Animatable<Float, AnimationVector1D>,
	smoothState: State<Float>,
	screenHeightPx: Float,
	onBack: () -> Unit
) {
	// Only a resting screen can exit, so a second release during the slide-out does not save
	// twice.
	if (readPhase(phaseState) != "resting") return

	// Blocks the calling thread until the snap finishes, so the exit animation starts from the
	// finger position and not from a value still moving toward it.
	runBlocking {
		animatable.snapTo(max(0f, readDragSmooth(smoothState)))
	}

	setPhase(phaseState, "leaving")
	model.onClose()

	scope.launch {
		animatable.animateTo(screenHeightPx, animationSpec = tween(250, easing = FastOutSlowInEasing))
		model.save(onBack)
	}
}

private fun clearFocusAndSave(
	focusManager: FocusManager,
	model: ArchiveViewModel,
	onBack: () -> Unit
) {
	// Focus is cleared before saving, likely so the focused field's pending edit is part of the
	// save.
	focusManager.clearFocus()
	model.save(onBack)
}

private fun onDragTouch(
	scrollState: ScrollState,
	topLimit: Float,
	slop: Float,
	dragStartY: Float,
	releaseDistance: Float,
	phaseState: MutableState<String>,
	startXState: MutableFloatState,
	startYState: MutableFloatState,
	draggingState: MutableState<Boolean>,
	lockedState: MutableState<Boolean>,
	canStartState: MutableState<Boolean>,
	offsetState: MutableFloatState,
	model: ArchiveViewModel,
	scope: CoroutineScope,
	animatable: Animatable<Float, AnimationVector1D>,
	smoothState: State<Float>,
	screenHeightPx: Float,
	onBack: () -> Unit,
	event: MotionEvent
) {
	// Touches are ignored once leaving, so the exit animation is not disturbed.
	if (readPhase(phaseState) != "resting") return
	when (event.actionMasked) {
		MotionEvent.ACTION_DOWN -> {
			setStartX(startXState, event.rawX)
			setStartY(startYState, event.rawY)
			setIsDragging(draggingState, false)
			setIsDragLocked(lockedState, false)
			// A drag may only begin when the content is scrolled to the top or the touch starts above the limit.
			setCanStartDrag(canStartState, !scrollState.canScrollBackward || event.rawY <= topLimit)
		}
		MotionEvent.ACTION_MOVE -> {
			val dx = event.rawX - readStartX(startXState)
			val dy = event.rawY - readStartY(startYState)
			if (readCanStartDrag(canStartState) && !readIsDragging(draggingState) && !readIsDragLocked(lockedState) &&
				hypot(dx.toDouble(), dy.toDouble()).toFloat() > max(slop, dragStartY)
			) {
				// Decided once per gesture. A mostly vertical move becomes a drag, anything else
				// locks the gesture out until the next ACTION_DOWN.
				setIsDragging(draggingState, abs(dy) > abs(dx))
				setIsDragLocked(lockedState, !readIsDragging(draggingState))
			}
			// The first dragStartY pixels are not counted. With dragStartY 24 and dy 30 the offset
			// is 6, and a finger above its start gives 0.
			if (readIsDragging(draggingState)) setDragOffset(offsetState, (dy - dragStartY).coerceAtLeast(0f))
		}
		MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
			// ACTION_CANCEL is handled like a release, so a cancelled drag past releaseDistance
			// still exits.
			if (readIsDragging(draggingState) && readDragOffset(offsetState) > releaseDistance) {
				startExit(model, scope, phaseState, animatable, smoothState, screenHeightPx, onBack)
			} else {
				setDragOffset(offsetState, 0f)
			}
			setIsDragging(draggingState, false)
			setIsDragLocked(lockedState, false)
			// Cleared so that a MOVE without a fresh ACTION_DOWN cannot start a drag.
			setCanStartDrag(canStartState, false)
		}
	}
}

private fun drawOffsetLayer(
	baseOffset: Float,
	offsetState: MutableFloatState,
	layer: GraphicsLayer,
	drawScope: ContentDrawScope
) {
	// Positive offsets shift content up. With baseOffset 100 and an offset of 40 the layer moves
	// up by 60; equal values leave it in place.
	val offsetY = -(readOffsetY(offsetState) - baseOffset)
	drawScope.drawContext.transform.translate(0f, offsetY)
	try {
		drawScope.drawLayer(layer)
	} finally {
		// Undoes the translation in finally, so content drawn after the layer is not shifted even
		// if drawLayer throws.
		drawScope.drawContext.transform.translate(-0f, -offsetY)
	}
}
