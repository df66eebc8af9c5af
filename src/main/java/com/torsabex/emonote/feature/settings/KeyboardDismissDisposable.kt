/*
 * Cleans up a keyboard-driven sheet when its Compose effect is disposed: it cancels any pending
 * reopenKeyboard post on hostView, force-clears focus, then hides the software keyboard if a
 * controller exists.
 */
package com.torsabex.emonote.feature.settings

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

class KeyboardDismissDisposable(
    private val hostView: View,
    private val reopenKeyboard: Runnable,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancelling first stops a still-queued reopenKeyboard from running after this cleanup.
        hostView.removeCallbacks(reopenKeyboard)
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }
}
