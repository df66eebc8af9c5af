/*
 * Holds one onboarding flow's data and step index as Compose state. Each change replaces the whole
 * OnboardingUiState so readers recompose. update rewrites the data, while next and back keep the
 * step within 0 to totalSteps - 1 and do nothing at either end.
 */
package com.torsabex.emonote.feature.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.torsabex.emonote.feature.profile.data.OnboardingData

/**
 * Onboarding 表单状态。
 * 每个实例分配一个新的 [entryId]。
 */
public class OnboardingFormState {
    public val entryId: Long = nextOnboardingEntryId.incrementAndGet()

    public var ui: OnboardingUiState by mutableStateOf(OnboardingUiState())
        private set

    public fun update(transform: (OnboardingData) -> OnboardingData) {
        ui = ui.copy(data = transform(ui.data))
    }

    public fun next() {
        if (ui.step < ui.totalSteps - 1) {
            ui = ui.copy(step = ui.step + 1)
        }
    }

    public fun back() {
        if (ui.step > 0) ui = ui.copy(step = ui.step - 1)
    }
}
