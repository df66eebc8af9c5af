package com.torsabex.emonote.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.torsabex.emonote.designsystem.AppMotion
import com.torsabex.emonote.feature.auth.InviteCodeEntryScreen
import com.torsabex.emonote.feature.auth.LoginScreen
import com.torsabex.emonote.feature.common.PrivacyConsentGate
import com.torsabex.emonote.feature.intro.IntroScreen
import com.torsabex.emonote.feature.main.MainShell
import com.torsabex.emonote.feature.main.consumePointerEvents
import com.torsabex.emonote.feature.onboarding.OnboardingFlow

/**
 * The app's root: the screen of the current [RootPhase], the privacy consent gate over it while
 * consent is missing, and a touch shield while a phase transition plays.
 */
@Composable
fun RootScreen(onExit: () -> Unit) {
    val vm: RootViewModel = hiltViewModel()
    val phase by vm.phase.collectAsState()
    val locked by vm.interactionLocked.collectAsState()
    val needsConsent by vm.needsPrivacyConsent.collectAsState()

    // Keyed on vm, so each resume call is matched by exactly one pause or disposal call for the
    // same view model.
    LifecycleResumeEffect(vm) {
        vm.onForegroundResume()
        onPauseOrDispose { vm.onBackgroundPause() }
    }

    Box(Modifier.fillMaxSize()) {
        // The fade takes the same 1.3 s as the view model's interaction lock.
        Crossfade(targetState = phase, animationSpec = tween(AppMotion.phaseMs), label = "rootPhase") { p ->
            when (p) {
                RootPhase.INTRO -> IntroScreen(onFinish = vm::onIntroFinished)
                RootPhase.LOGIN -> LoginScreen(onAuthenticated = vm::onAuthenticated)
                RootPhase.INVITE_CODE -> InviteCodeEntryScreen(onDone = vm::onInviteDone)
                RootPhase.ONBOARDING -> OnboardingFlow(onFinish = vm::onOnboardingFinished)
                RootPhase.MAIN -> MainShell()
            }
        }
        // Drawn after the Crossfade, so it sits on top and takes touches before either fading
        // screen does.
        if (locked) {
            // Holds every touch until the transition ends.
            Box(Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { consumePointerEvents() } })
        }
        // Drawn last, so the gate covers both the phase screen and the touch shield. Declining
        // again leaves through onExit.
        if (needsConsent) {
            PrivacyConsentGate(onAgreed = vm::agreePrivacyConsent, onStillDisagree = onExit)
        }
    }
}
