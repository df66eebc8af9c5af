/*
 * Packages the picker sheet's exit step as a no-argument function object that can be passed
 * wherever a () -> Unit callback is expected.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DiaryServicePickerSheetExitAction(
    private val sc: CoroutineScope,
    private val phaseDelegate: MutableState<String>,
    private val entry: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit
) : () -> Unit {
    /**
     * Each call forwards the same four captured values, so every invocation acts on one shared
     * phase state.
     */
    override fun invoke() = diaryServicePickerSheetExit(sc, phaseDelegate, entry, onDismiss)
}
