package com.torsabex.emonote.feature.auth

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.app.RootPhase
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.await
import com.torsabex.emonote.onMainTabs
import com.torsabex.emonote.shows
import com.torsabex.emonote.tab
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Alone in its class (a JVM of its own): the sign-out goes through the app's process-wide session events. */
@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp") // a phone's screen
class SessionExpiryTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read asks the activity's RootViewModel again and sees the current phase.
     */
    private val phase get() = ViewModelProvider(app.activity)[RootViewModel::class.java].phase.value

    @Test
    fun aRefusedRefreshSignsOutToTheLoginScreen() {
        app.onMainTabs()
        Backend.server.revokeSessions()
        app.tab(2) // the profile tab reloads its guides and membership
        // Up to 40 steps of 500 ms (20 s of app clock) for the refused refresh to end the session,
        // stopping early once the phase is LOGIN.
        repeat(40) { if (phase != RootPhase.LOGIN) app.advance(500) }
        app.await { phase == RootPhase.LOGIN }
        // Lets the login screen's transition finish before its text is looked for.
        app.advance(2_000)
        assertTrue(app.shows("登录/注册"))
    }
}
