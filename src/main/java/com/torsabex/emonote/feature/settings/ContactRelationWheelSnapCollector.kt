/*
 * Watches a flag that is true while the wheel scrolls, and when scrolling stops moves the scroll
 * offset to an exact multiple of the item height before reporting the centered index. A shared
 * snapping flag is set while an animated snap runs, so that stop is not handled twice.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Snaps the contact relation wheel to the centered item once scrolling stops,
 * then reports the selected index.
 */
internal class ContactRelationWheelSnapCollector(
    private val itemHeightPx: Float,
    private val scrollState: ScrollState,
    private val scope: CoroutineScope,
    private val onSelect: (Int) -> Unit,
    private val snappingState: MutableState<Boolean>,
    private val centerIndexState: State<Int>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A true value means scrolling is in progress, so any leftover snapping flag is cleared
        // and the next stop can snap again.
        if (value && isContactRelationWheelSnapping(snappingState)) {
            setContactRelationWheelSnapping(snappingState, false)
        }
        if (!value && !isContactRelationWheelSnapping(snappingState)) {
            val centerIndex = contactRelationWheelCenterIndex(centerIndexState)
            val target = centerIndex * itemHeightPx
            // Offsets within 2 px count as aligned. With itemHeightPx 40 and centerIndex 3 the
            // target is 120, so an offset of 118 selects at once while 117 animates to 120.
            if (abs(scrollState.value - target) > 2f) {
                setContactRelationWheelSnapping(snappingState, true)
                // The index is reported only after the animation finishes, and the flag is cleared
                // last.
                scope.launch {
                    scrollState.animateScrollTo(target.roundToInt())
                    onSelect(centerIndex)
                    setContactRelationWheelSnapping(snappingState, false)
                }
            } else {
                onSelect(centerIndex)
            }
        }
    }
}
