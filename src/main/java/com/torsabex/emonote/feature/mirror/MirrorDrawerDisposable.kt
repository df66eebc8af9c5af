/*
 * Undoes the lifecycle observer and window-focus listener registrations when the composition
 * effect is disposed.
 */
package com.torsabex.emonote.feature.mirror

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

class MirrorDrawerDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val lifecycleObserver: androidx.lifecycle.LifecycleEventObserver,
  private val hostView: View,
  private val focusObserver: ViewTreeObserver.OnWindowFocusChangeListener,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    // A ViewTreeObserver that is no longer alive throws on use, so the removal is skipped in that
    // case.
    if (hostView.viewTreeObserver.isAlive) {
      hostView.viewTreeObserver.removeOnWindowFocusChangeListener(focusObserver)
    }
  }
}
