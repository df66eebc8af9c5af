/*
 * Immutable snapshot of onboarding progress: the current step index and the collected data.
 */
package com.torsabex.emonote.feature.onboarding

import com.torsabex.emonote.feature.profile.data.OnboardingData

public data class OnboardingUiState(
    val step: Int = 0,
    val data: OnboardingData = OnboardingData(),
) {
    /**
     * Declared in the body, so copy and equals ignore it.
     */
    val totalSteps: Int = 4
}
