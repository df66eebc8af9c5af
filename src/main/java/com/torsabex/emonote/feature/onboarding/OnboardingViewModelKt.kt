@file:JvmName("OnboardingViewModelKt")

package com.torsabex.emonote.feature.onboarding

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun saveArchiveWithRetry(
    attempts: Int = 3,
    initialDelayMillis: Long = 1_000L,
    canAttempt: () -> Boolean = { true },
    save: suspend () -> Unit,
): Boolean {
    require(attempts > 0)
    repeat(attempts) { index ->
        if (!canAttempt()) return false
        try {
            save()
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (index == attempts - 1) return false
            // Backoff doubles from initialDelayMillis: with defaults, waits are 1000 ms and then
            // 2000 ms, with no wait after the last failure.
            delay(initialDelayMillis * (1L shl index))
        }
    }
    return false
}

fun shouldStartOnboardingSubmission(
    active: Boolean,
    activeEntryId: Long?,
    requestedEntryId: Long,
): Boolean = !active || activeEntryId == null || activeEntryId != requestedEntryId
