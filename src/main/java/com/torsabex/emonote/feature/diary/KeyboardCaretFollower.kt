package com.torsabex.emonote.feature.diary

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Remembers a [KeyboardCaretFollowerState] bound to [scrollState].
 */
@Composable
fun rememberKeyboardCaretFollowerState(scrollState: ScrollState): KeyboardCaretFollowerState =
    remember(scrollState) { KeyboardCaretFollowerState(scrollState) }

/**
 * Composable host that drives scroll adjustments when the IME opens or when
 * focus enters a tracked field. Place this once inside your scrollable
 * container (typically a `Column` with `Modifier.verticalScroll(...)`); pass
 * [focusKey] derived from your focused-field enum so the LaunchedEffect
 * re-fires on field switches.
 *
 * This composable doesn't render anything — it's purely lifecycle wiring.
 */
@Composable
fun KeyboardCaretFollower(
    state: KeyboardCaretFollowerState,
    focusKey: Int = 0,
    bottomObstruction: Dp = 0.dp,
    cursorMargin: Dp = 8.dp,
) {
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // Read once per composition, so the value is fixed for the effect keyed on focusKey; the IME
    // effect samples the live inset instead.
    val imeBottom = with(density) { imeInsets.getBottom(this).toFloat() }
    val bottomObstructionPx = with(density) { bottomObstruction.toPx() }
    val cursorMarginPx = with(density) { cursorMargin.toPx() }
    // Keys the first effect, so it restarts only when the keyboard toggles between open and
    // closed, not on every inset change during the animation.
    val imeVisible = imeBottom > 0f

    // Keyboard just opened: wait for the IME inset to stop changing
    // (sampled every 16ms, at most 400ms), then scroll once.
    LaunchedEffect(imeVisible) {
        if (!imeVisible) return@LaunchedEffect
        var stableFrames = 0
        // Starts at -1 so the first sample never counts as stable; breaking needs three equal
        // samples in a row.
        var lastBottom = -1f
        var waitedMs = 0L
        delay(16L)
        waitedMs += 16L
        while (true) {
            val current = imeInsets.getBottom(density).toFloat()
            if (current == lastBottom) {
                stableFrames++
            } else {
                stableFrames = 0
                lastBottom = current
            }
            // Two repeats of the same inset, or about 400ms of waiting, whichever comes first, so
            // an inset that keeps moving cannot stall the scroll.
            if (stableFrames >= 2 || waitedMs >= 400L) break
            delay(16L)
            waitedMs += 16L
        }
        // Read again after the loop so the scroll uses the settled height rather than the value
        // from when the effect started.
        val finalImeBottom = imeInsets.getBottom(density).toFloat()
        state.ensureCaretVisible(finalImeBottom, bottomObstructionPx, cursorMarginPx, animated = true)
    }

    // Field switch → instant scroll, no animation.
    LaunchedEffect(focusKey) {
        // Also runs on first composition; ensureCaretVisible returns at once while the keyboard is
        // closed.
        state.ensureCaretVisible(imeBottom, bottomObstructionPx, cursorMarginPx, animated = false)
    }
}

/**
 * Modifier that registers a field's measured bounds and reports its focus
 * state to the shared [state].
 */
fun Modifier.trackCaret(
    state: KeyboardCaretFollowerState,
    tag: String,
    onFocusGained: (() -> Unit)? = null,
): Modifier = this
    .onGloballyPositioned { coords ->
        val top = coords.positionInRoot().y
        // Size is in the field's own layout space, so the bottom is only right when the field is
        // not scaled.
        val bottom = top + coords.size.height.toFloat()
        state.updateFieldPosition(tag, top, bottom)
    }
    .onFocusChanged { focusState ->
        if (focusState.isFocused) {
            state.onFieldFocused(tag)
            onFocusGained?.invoke()
        }
        // Focus is cleared only when neither this node nor any child has focus, so moving focus
        // inside the field keeps the tag.
        if (!focusState.isFocused && !focusState.hasFocus) {
            state.clearFocus()
        }
    }

/**
 * Modifier that registers the scroll container's measured viewport bounds.
 * Apply to the container that scrolls (typically the Column with
 * `verticalScroll`).
 */
fun Modifier.trackScrollContainer(state: KeyboardCaretFollowerState): Modifier = this
    .onGloballyPositioned { coords ->
        state.scrollContainerRootY = coords.positionInRoot().y
        // Set on every layout pass; until the first one the height stays 0, and ensureCaretVisible
        // does nothing.
        state.scrollViewportHeight = coords.size.height.toFloat()
    }
