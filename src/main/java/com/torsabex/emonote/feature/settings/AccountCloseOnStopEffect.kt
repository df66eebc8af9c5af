package com.torsabex.emonote.feature.settings

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/**
 * onStopOrDispose effect — closes accountVm when the lifecycle stops or the effect is disposed.
 */
class AccountCloseOnStopEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val accountVm: AccountViewModel,
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Runs on both stop and disposal, so onClose may be called after a stop and again on a later
     * stop.
     */
    override fun runStopOrDisposeEffect() {
        accountVm.onClose()
    }
}
