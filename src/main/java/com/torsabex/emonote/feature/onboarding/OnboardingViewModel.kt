/*
 * Submits onboarding answers: finish records a pending nickname and a default archive phase, then
 * launches a coroutine that updates the nickname, saves the archive with retries and marks
 * onboarding complete. Each step is skipped once the auth session generation captured at
 * submission no longer matches. finishJob, finishEntryId and finishGeneration track the one
 * in-flight submission, so a repeat for the same entry is dropped while a different entry cancels
 * and replaces it.
 */
package com.torsabex.emonote.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.feature.auth.data.AuthRepository
import com.torsabex.emonote.feature.profile.data.ArchivePhase
import com.torsabex.emonote.feature.profile.data.ArchiveSettings
import com.torsabex.emonote.feature.profile.data.OnboardingData
import com.torsabex.emonote.feature.profile.data.ProfileRepository
import com.torsabex.emonote.feature.profile.data.toArchiveContent
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltViewModel
class OnboardingViewModel @Inject constructor(
    private val authRepo: AuthRepository,
    private val profileRepo: ProfileRepository,
    private val authStore: AuthStore,
) : ViewModel() {
    private var finishJob: Job? = null
    private var finishEntryId: Long? = null
    /**
     * Incremented per accepted submission; a job clears the shared fields in its finally block
     * only while its number is still the latest.
     */
    private var finishGeneration = 0L

    fun finish(d: OnboardingData, entryId: Long, onDone: () -> Unit) {
        // Drops the call only when a live job is already submitting the same entryId.
        if (!shouldStartOnboardingSubmission(
                active = finishJob?.isActive == true,
                activeEntryId = finishEntryId,
                requestedEntryId = entryId,
            )
        ) return
        finishJob?.cancel()
        finishEntryId = entryId
        val generation = ++finishGeneration
        // Snapshot compared by every later step, so work stops once the session changes.
        val sessionGeneration = authStore.sessionGeneration.value
        val nickname = d.nickname.trim()
        if (nickname.isNotEmpty() && authStore.isSameSession(sessionGeneration)) {
            authStore.setPendingNickname(nickname)
        }
        ArchiveSettings.defaultPhase = ArchivePhase.from(d.relationshipStatus)
        finishJob = viewModelScope.launch {
            try {
                if (nickname.isNotEmpty() && authStore.isSameSession(sessionGeneration)) {
                    // 닉네임 갱신 실패는 무시하고 아카이브 저장으로 진행
                    runCatching {
                        authRepo.updateNickname(nickname)
                        if (authStore.isSameSession(sessionGeneration)) authStore.clearPendingNickname()
                    }.onFailure { if (it is CancellationException) throw it }
                }
                val saved = saveArchiveWithRetry(
                    canAttempt = { authStore.isSameSession(sessionGeneration) },
                ) {
                    profileRepo.saveArchive(d.toArchiveContent())
                }
                // Completion requires only a saved archive; a failed nickname update does not
                // block it.
                if (saved && authStore.isSameSession(sessionGeneration)) authStore.completeOnboarding()
            } finally {
                // 가장 최근 제출만 진행 상태를 정리
                if (finishGeneration == generation) {
                    finishJob = null
                    finishEntryId = null
                }
            }
        }
        // Runs right away, without waiting for the launched job.
        onDone()
    }
}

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
            // Rethrown so cancellation stops the coroutine instead of counting as a failed
            // attempt.
            throw error
        } catch (error: Throwable) {
            if (index == attempts - 1) return false
            // With defaults this waits 1000 ms after the first failure and 2000 ms after the
            // second; the third failure returns false without waiting.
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
