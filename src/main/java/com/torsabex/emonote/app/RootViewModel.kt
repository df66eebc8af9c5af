package com.torsabex.emonote.app

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.events.AppEventsWsClient
import com.torsabex.emonote.core.payment.MirrorPurchaseFreshness
import com.torsabex.emonote.core.payment.PaymentRepository
import com.torsabex.emonote.designsystem.AppMotion
import com.torsabex.emonote.feature.auth.data.AuthRepository
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.invite.data.InviteRepository
import com.torsabex.emonote.feature.mirror.MirrorReportResumeService
import com.torsabex.emonote.feature.profile.data.ProfileRepository
import com.torsabex.emonote.feature.service.CallController
import dagger.Lazy
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

fun postLoginPhase(
    hasBoundInviter: Boolean,
    hasArchive: Boolean,
    hasAskedInviteCode: Boolean,
): RootPhase = when {
    // The invite code screen appears only when all three are false; an existing archive goes
    // straight to MAIN even if the inviter was never bound.
    !hasBoundInviter && !hasArchive && !hasAskedInviteCode -> RootPhase.INVITE_CODE
    hasArchive -> RootPhase.MAIN
    else -> RootPhase.ONBOARDING
}

// Drives the top-level app phase and starts/stops the services that need a signed-in session.
@HiltViewModel
class RootViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authStore: AuthStore,
    private val authRepo: AuthRepository,
    private val diaryRepo: DiaryRepository,
    internal val inviteRepo: InviteRepository,
    internal val profileRepo: ProfileRepository,
    private val mirrorResume: MirrorReportResumeService,
    internal val appEvents: AppEventsWsClient,
    private val paymentRepository: PaymentRepository,
    // Lazy so CallController is only created when it is first used.
    private val callControllerProvider: Lazy<CallController>,
) : ViewModel() {

    /**
     * Each access goes through the Lazy, so the first use creates the controller.
     */
    val callController: CallController get() = callControllerProvider.get()

    private val _phase = MutableStateFlow(initialPhase())
    val phase = _phase.asStateFlow()

    // Locked while a phase transition plays
    private val _interactionLocked = MutableStateFlow(false)
    val interactionLocked = _interactionLocked.asStateFlow()
    // Job that releases the lock — when force skips the fade and jumps phases,
    // the release that had been waiting has to be cancelled, or it'll fire 1.3s later
    // and clear the nav lock on the screen we jumped to
    private var transitionUnlockJob: Job? = null

    // Declared before init{}: startAuthenticatedServices() called from init reads it.
    private var authenticatedServicesStarted = false

    private val consentPrefs: SharedPreferences = context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE)
    /**
     * A stored version below 1, or none stored at all (read as 0), means consent is still needed.
     */
    private val _needsPrivacyConsent = MutableStateFlow(consentPrefs.getInt("version", 0) < 1)
    val needsPrivacyConsent = _needsPrivacyConsent.asStateFlow()

    init {
        // signedOut emits on each sign-out → tear down the session and go back to LOGIN.
        // drop(1) skips the current value so a cold start doesn't trigger the reset.
        viewModelScope.launch {
            authStore.signedOut
                .drop(1)
                .collect {
                    // end any live call so it isn't left behind
                    callController.finish()
                    go(RootPhase.LOGIN, force = true)
                    // no valid token is left to keep the events WebSocket connected with
                    appEvents.disconnect()
                    // without clearing this, the next user's post-login startAuthenticatedServices
                    // hits the guard below and never connects appEvents
                    authenticatedServicesStarted = false
                }
        }
        // A new token while services run → reconnect the events socket with it.
        // drop(1) skips the current value the same way as above.
        viewModelScope.launch {
            authStore.token
                .drop(1)
                .collect { token ->
                    if (token != null && authenticatedServicesStarted) appEvents.reconnect()
                }
        }

        // services wait until privacy consent is given
        if (!_needsPrivacyConsent.value) {
            startAuthenticatedServices()
        }
    }

    // Runs once per signed-in session.
    private fun startAuthenticatedServices() {
        // Returns early when signed out or when this session already started them, so the several
        // callers can't connect twice.
        if (!authStore.isLoggedIn || authenticatedServicesStarted) return
        authenticatedServicesStarted = true
        viewModelScope.launch { authRepo.fetchProfile() }
        // Both cache checks run before the replays are launched below.
        diaryRepo.cache.verifyVersion()
        diaryRepo.cache.purgeOrphanPlaceholders()
        // replay offline deletes and drafts still queued
        viewModelScope.launch { diaryRepo.replayPendingDeletes() }
        viewModelScope.launch { diaryRepo.replayPendingDrafts() }
        mirrorResume.resumePending()
        reconcilePendingMirrorPurchases()
        appEvents.connect()
    }

    // App came to the foreground: resume pending work and reconnect the events socket.
    fun onForegroundResume() {
        // Nothing resumes before consent; startAuthenticatedServices runs from agreePrivacyConsent
        // instead.
        if (_needsPrivacyConsent.value) return
        mirrorResume.resumePending()
        viewModelScope.launch { diaryRepo.replayPendingDeletes() }
        viewModelScope.launch { diaryRepo.replayPendingDrafts() }
        reconcilePendingMirrorPurchases()
        // Mirror resume and diary replays above run whatever the sign-in state; only the socket
        // and purchase reconcile need a login.
        if (authStore.isLoggedIn) appEvents.connect()
    }

    fun onBackgroundPause() {
        // The socket is dropped in background and connected again in onForegroundResume.
        appEvents.disconnect()
        // write unsaved diary bodies out, since the process may be killed while in background
        viewModelScope.launch { diaryRepo.bodyStore.flush() }
    }

    // Recovers mirror orders left pending; when any turned out paid, the mirror gate is told to refresh.
    private fun reconcilePendingMirrorPurchases() {
        if (!authStore.isLoggedIn) return
        viewModelScope.launch {
            val outcome = paymentRepository.reconcilePendingMirrorOrders()
            if (outcome.recoveredPaidCount > 0) {
                // Only a reconcile that found paid orders tells the mirror gate to refresh; zero
                // recovered leaves it alone.
                MirrorPurchaseFreshness.notifyFulfilled()
            }
        }
    }

    private fun initialPhase(): RootPhase = when {
        // A signed-out cold start shows INTRO first, and onIntroFinished then moves it on to
        // LOGIN.
        !authStore.isLoggedIn -> RootPhase.INTRO
        authStore.needsOnboarding -> RootPhase.ONBOARDING
        else -> RootPhase.MAIN
    }

    // `force` bypasses the interaction lock; sign-out uses it so it always reaches LOGIN.
    private fun go(to: RootPhase, force: Boolean = false): Boolean {
        if (!force && _interactionLocked.value) return false
        // Already in the target phase: counts as success, and the lock and the pending release are
        // left untouched.
        if (_phase.value == to) return true
        // A jump made while an earlier transition is still locked restarts the 1.3s window from
        // now instead of letting the older release fire early.
        transitionUnlockJob?.cancel()
        _interactionLocked.value = true
        _phase.value = to
        transitionUnlockJob = viewModelScope.launch {
            // Phase changes are held locked for 1.3s so a second tap during the transition cannot
            // start another go(); force still passes.
            delay(AppMotion.phaseMs.toLong())
            _interactionLocked.value = false
        }
        return true
    }

    fun onIntroFinished() {
        go(
            when {
                // Same order as initialPhase: login first, then onboarding, then MAIN.
                !authStore.isLoggedIn -> RootPhase.LOGIN
                authStore.needsOnboarding -> RootPhase.ONBOARDING
                else -> RootPhase.MAIN
            },
        )
    }

    fun onAuthenticated(isNew: Boolean) {
        // Captured before the probes start so results can be matched to the session that asked for
        // them.
        val generation = authStore.sessionGeneration.value
        startAuthenticatedServices()
        viewModelScope.launch {
            // A failed invite probe counts as not bound, and a failed archive fetch as not filled,
            // so an error never blocks getting past login.
            val invitePhaseJob = async { runCatching { inviteRepo.status().bound }.getOrNull() ?: false }
            val archiveFilledJob = async { runCatching { profileRepo.getArchive() }.getOrNull() != null }
            val bound = invitePhaseJob.await()
            val filled = archiveFilledJob.await()
            // a sign-out or another login while the probes ran makes their results stale
            if (!authStore.isSameSession(generation)) return@launch
            // Kept for onInviteDone, which runs after the invite screen and needs to know whether
            // onboarding can be skipped.
            archiveFilled = filled
            if (filled) authStore.completeOnboarding()
            go(postLoginPhase(bound, filled, authStore.hasAskedInviteCode.value))
        }
    }

    private var archiveFilled = false

    fun onInviteDone() {
        authStore.markInviteCodeAsked()
        go(if (archiveFilled) RootPhase.MAIN else RootPhase.ONBOARDING)
    }

    fun onOnboardingFinished() {
        // Returns before go() while a transition plays, the same check go() makes when not forced.
        if (_interactionLocked.value) return
        go(RootPhase.MAIN)
    }

    fun agreePrivacyConsent() {
        // commit() writes synchronously, so the consent is on disk before services start below.
        consentPrefs.edit().putInt("version", 1).commit()
        _needsPrivacyConsent.value = false
        // services were held back until consent
        startAuthenticatedServices()
    }
}
