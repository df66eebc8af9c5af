/*
 * Wraps a keyboard-hiding step and a follow-up action into one callable, so it fits wherever a
 * no-argument function is expected.
 */
package com.torsabex.emonote.feature.settings

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Callback that forwards the captured view, focus and keyboard state to [hideKeyboardThenRun].
 */
internal class HideKeyboardThenRun(
    val view: View,
    val reopenKeyboard: Runnable,
    val focusManager: FocusManager,
    val keyboardController: SoftwareKeyboardController?,
    val inputMethodManager: InputMethodManager?,
    val action: () -> Unit,
    val state: MutableState<Boolean?>,
) : Function0<Unit> {
    /**
     * Passes the captured values in the order hideKeyboardThenRun takes them; all the behaviour,
     * including how state and reopenKeyboard are used, lives there.
     */
    override fun invoke() = hideKeyboardThenRun(
        view, reopenKeyboard, focusManager, keyboardController, inputMethodManager, action, state
    )
}
