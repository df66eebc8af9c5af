/*
 * Wraps a global layout listener as a Compose effect result, so disposing the effect unregisters
 * that listener from hostView's current ViewTreeObserver.
 */
package com.torsabex.emonote.feature.settings

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

class GlobalLayoutListenerDisposable(
    private val hostView: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        hostView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
