/*
 * Dismisses a sheet on a downward vertical drag and consumes every drag change.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSheetSwipeDismiss(
    dismissSheet: () -> Unit
) {
    detectVerticalDragGestures(
        onDragEnd = {},
        onDragCancel = {},
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            if (dragAmount > 30) {
                // Each drag step is checked on its own, so one long drag can call this more than
                // once.
                dismissSheet()
            }
        }
    )
}
