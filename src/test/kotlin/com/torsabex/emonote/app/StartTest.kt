package com.torsabex.emonote.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.await
import com.torsabex.emonote.enterMain
import com.torsabex.emonote.logIn
import com.torsabex.emonote.passConsentAndIntro
import com.torsabex.emonote.shows
import com.torsabex.emonote.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp") // a phone's screen
class StartTest {
    /**
     * Not annotated as a rule itself. It runs only through the chain below, which fixes its order
     * after storedConsent.
     */
    val app = createAndroidComposeRule<MainActivity>()

    /** Tests named "withConsentStored…" start with the privacy consent already given. */
    private val storedConsent = TestRule { base, description ->
        if (description.methodName.startsWith("withConsentStored")) {
            // Runs when the rule is applied, before the inner statement starts the activity.
            // commit writes synchronously, so the stored consent is in place at launch.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("privacy_consent", Context.MODE_PRIVATE)
                .edit().putInt("version", 1).commit()
        }
        // The same statement is returned, because the rule only adds the stored preference.
        base
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(storedConsent).around(app)

    /**
     * Looked up again on each use, from the activity's ViewModelStore, so it is the instance the
     * screens share.
     */
    private val root get() = ViewModelProvider(app.activity)[RootViewModel::class.java]

    @Test
    fun stillDisagreeingWithTheTermsExitsTheApp() {
        val activity = app.activity
        app.advance(500)
        app.tap("不同意")
        app.tap("返回同意")
        // The first refusal offers a way back. Returning keeps the activity alive, and only the
        // second, final refusal finishes it.
        assertFalse(activity.isFinishing)
        app.tap("不同意")
        app.tap("仍不同意")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreeingShowsTheIntroWhichEndsOnTheLoginScreen() {
        app.passConsentAndIntro()
        assertEquals(RootPhase.LOGIN, root.phase.value)
    }

    @Test
    fun aNewUserLogsInByPhoneAndSmsCode() {
        app.passConsentAndIntro()
        app.logIn("13800000001")
        app.await { root.phase.value == RootPhase.INVITE_CODE }
        assertTrue(Backend.server.userByPhone("13800000001") != null)
    }

    @Test
    fun anExistingUserWithAnArchiveGoesStraightToTheMainTabs() {
        app.enterMain()
        app.await { root.phase.value == RootPhase.MAIN }
    }

    @Test
    fun withConsentStoredTheGateIsSkipped() {
        app.advance(500)
        assertFalse(app.shows("同意并继续"))
        assertEquals(RootPhase.INTRO, root.phase.value)
    }

    @Test
    fun touchesAreHeldDuringATransition() {
        app.advance(500)
        app.tap("同意并继续")
        app.advance(2_000)
        app.tap("下一步")
        app.tap("下一步")
        // Only the screens' clock moves: the login form has come in, the 1.3 s lock still holds.
        app.onNodeWithText("开始使用", useUnmergedTree = true).performClick()
        // Only the Compose clock moves 1.6 s. The looper, where the lock is released, has not run,
        // so the lock must still be set.
        app.mainClock.advanceTimeBy(1_600)
        assertTrue(root.interactionLocked.value)
        app.onNodeWithText("《用户服务协议》", useUnmergedTree = true).performClick()
        app.mainClock.advanceTimeBy(200)
        // The text must match exactly. Zero such nodes shows the tap on the agreement link during
        // the lock opened nothing with that name.
        assertEquals(0, app.onAllNodes(hasText("用户服务协议"), useUnmergedTree = true).fetchSemanticsNodes().size)
    }
}
