/*
 * Composable helpers that hide the soft keyboard and clear focus. One does it straight away, one
 * does it on a tap, and one does it on a downward scroll or drag. Each reads the keyboard
 * controller and the focus manager from composition locals. The controller can be null, so hiding
 * is null-safe, while focus is always cleared.
 */
package com.torsabex.emonote.feature.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

/**
 * Hides the keyboard and clears focus in the composition body itself, not inside an effect, so it
 * does this again on every recomposition of the caller.
 */
@Composable
fun hideKeyboard() {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    keyboardController?.hide()
    focusManager.clearFocus()
}

@Composable
fun Modifier.dismissKeyboardOnTap(): Modifier {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The remembered source keeps the same interaction state across recompositions; with
    // indication set to null, a tap shows no ripple.
    val source = remember { MutableInteractionSource() }

    return this.clickable(
        interactionSource = source,
        indication = null,
        onClick = {
            keyboardController?.hide()
            focusManager.clearFocus()
        }
    )
}

@Composable
fun Modifier.swipeDownDismissesKeyboard(): Modifier {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Keyed on both locals, so the connection is rebuilt when either the keyboard controller or
    // the focus manager changes.
    val scrollKbConnection = remember(keyboardController, focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // A positive y means the finger is moving downward; an upward scroll leaves the
                // keyboard alone.
                if (available.y > 0f) {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                }
                // Consumes nothing, so the scrollable child still gets the full scroll.
                return Offset.Zero
            }
        }
    }

    return this
        .nestedScroll(scrollKbConnection)
        .pointerInput(Unit) {
            detectVerticalDragGestures(
                onDragEnd = {},
                onDragCancel = {},
                onVerticalDrag = { change, dragAmount ->
                    if (dragAmount > 30f) {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    }
                }
            )
        }
}
