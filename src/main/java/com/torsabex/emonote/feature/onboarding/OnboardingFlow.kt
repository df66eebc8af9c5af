package com.torsabex.emonote.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.concurrent.atomic.AtomicLong

/**
 * Shared counter for onboarding entry ids, starting at zero.
 */
internal val nextOnboardingEntryId = AtomicLong(0L)

/**
 * Onboarding entry point: shows the current step and finishes through [model],
 * passing the latest form data and entry id.
 */
@Composable
fun OnboardingFlow(
    onFinish: () -> Unit,
    model: OnboardingViewModel = hiltViewModel(),
) {
    // Remembered without keys, so the same form survives recomposition and finishStable can read
    // it later.
    val form = remember { OnboardingFormState() }
    val state = form.ui
    // Reads the form when invoked, so the data handed over is the current one.
    val finishStable: () -> Unit = remember(model, onFinish) {
        { model.finish(form.ui.data, form.entryId, onFinish) }
    }
    // Steps 0 to 2 map directly; any other value, including negative ones, shows Step4.
    when (state.step) {
        0 -> Step1(state.data, form)
        1 -> Step2(state.data, form, finishStable)
        2 -> Step3(state.data, form)
        else -> Step4(state.data, form, finishStable)
    }
}
