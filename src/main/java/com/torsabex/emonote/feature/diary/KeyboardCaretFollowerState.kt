package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import kotlin.math.roundToInt

/**
 * Shared state for IME-aware "keep focused field in view" logic used by
 * screens with a vertical scroll container that contains multiple
 * focusable fields.
 *
 * The screen is responsible for:
 *  - calling [updateFieldPosition] from each field's `onGloballyPositioned`,
 *  - calling [onFieldFocused] from the field's `onFocusChanged`,
 *  - reporting the scroll container's measured viewport bounds.
 *
 * Driving the actual `scrollTo` is done by [KeyboardCaretFollower] which
 * uses this state.
 *
 * The caret position is the field top plus the offset reported through
 * [reportCursorBottom]; without a positive reported offset it is estimated
 * at 30% of the field's height. The scroll amount is how far that point
 * lies below the viewport bottom minus the obstruction and the margin,
 * capped at one viewport height.
 */
class KeyboardCaretFollowerState(
    val scrollState: ScrollState,
) {
    /** Scroll container's top edge in the screen root coordinate space. */
    var scrollContainerRootY: Float = 0f

    /** Scroll container's measured viewport height (px). */
    var scrollViewportHeight: Float = 0f

    /** Top edge of each tracked field in the screen root coordinate space. */
    private val fieldTops = mutableMapOf<String, Float>()

    /** Bottom edge of each tracked field in the screen root coordinate space. */
    private val fieldBottoms = mutableMapOf<String, Float>()

    /** Optional explicit cursor offset within a field (caret bottom y). */
    private val fieldCursorBottom = mutableMapOf<String, Float>()

    private var focusedTag: String? = null

    fun updateFieldPosition(tag: String, topInRoot: Float, bottomInRoot: Float) {
        fieldTops[tag] = topInRoot
        fieldBottoms[tag] = bottomInRoot
    }

    fun reportCursorBottom(tag: String, cursorBottomInField: Float) {
        fieldCursorBottom[tag] = cursorBottomInField
    }

    fun onFieldFocused(tag: String) {
        // Refocusing the same field keeps its reported caret offset; only a switch to another
        // field drops it.
        if (focusedTag != tag) {
            // Reset any stale cursor measurement so we don't inherit the
            // previous field's caret position.
            fieldCursorBottom.remove(tag)
        }
        focusedTag = tag
    }

    fun clearFocus() {
        focusedTag = null
    }

    val focusedFieldTopOrNull: Float?
        get() = focusedTag?.let { fieldTops[it] }

    val focusedFieldBottomOrNull: Float?
        get() = focusedTag?.let { fieldBottoms[it] }

    val hasFocusedField: Boolean
        get() = focusedTag != null

    suspend fun ensureCaretVisible(
        keyboardHeightPx: Float,
        bottomObstructionPx: Float,
        cursorMarginPx: Float,
        animated: Boolean,
    ) {
        // A closed keyboard means nothing to dodge, so no scrolling happens.
        if (keyboardHeightPx <= 0f) return
        val tag = focusedTag ?: return
        if (scrollViewportHeight <= 0f) return
        val fieldTop = fieldTops[tag] ?: return
        val fieldBottom = fieldBottoms[tag] ?: return
        // Zero or negative reports count as missing; for example a 200px field puts the estimated
        // caret 60px below its top.
        val cursorBottom = fieldCursorBottom[tag]?.takeIf { it > 0f } ?: ((fieldBottom - fieldTop) * 0.3f)

        val cursorBottomInRoot = fieldTop + cursorBottom
        val visibleBottomInRoot =
            scrollContainerRootY + scrollViewportHeight - bottomObstructionPx -
                cursorMarginPx
        // Positive when the caret is below the usable bottom, e.g. caret at 900, viewport ending
        // at 1000 with a 60 obstruction and 8 margin gives 900 - 932 = -32, so no scroll.
        val overflow = cursorBottomInRoot - visibleBottomInRoot
        if (overflow <= 0f) return
        // Caps one adjustment at a viewport height so stale or far-off bounds cannot jump the
        // content too far.
        val delta = minOf(overflow, scrollViewportHeight)
        val maxScroll = maxOf(0, scrollState.maxValue)
        val target = minOf(scrollState.value + delta.roundToInt(), maxScroll)
        // Skips scrolling when already at the end, or when rounding leaves no forward movement;
        // this code only ever scrolls down.
        if (target <= scrollState.value) return
        if (animated) {
            scrollState.animateScrollTo(target, animationSpec = tween(200))
        } else {
            scrollState.scrollTo(target)
        }
    }
}
