/*
 * Hides the quota presentation through the view model when the lifecycle resume–pause effect ends,
 * whether by pause or by disposal.
 */
package com.torsabex.emonote.feature.diary

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val vm: DiaryDetailViewModel
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        vm.setQuotaPresentationVisible(false)
    }
}
