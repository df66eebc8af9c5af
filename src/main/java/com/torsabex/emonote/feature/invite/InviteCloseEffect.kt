/*
 * Calls InviteViewModel.onClose when the lifecycle stop-or-dispose effect runs, either on a stop
 * event or on leaving composition.
 */
package com.torsabex.emonote.feature.invite

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class InviteCloseEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val vm: InviteViewModel
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        vm.onClose()
    }
}
