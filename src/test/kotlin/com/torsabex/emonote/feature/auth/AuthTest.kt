/*
 * Covers the sign-in path against Backend.server: the consent gate, phone-code login, the invite
 * code, onboarding, access-token refresh and the legal documents. Progress is read from
 * RootViewModel's phase, while shared helpers tap, type and advance the clock. Each legal document
 * is checked by finding a WebView in the activity's view tree and reading the address its shadow
 * last loaded. Closing a document must leave no WebView behind.
 */
package com.torsabex.emonote.feature.auth

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.app.RootPhase
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.atMain
import com.torsabex.emonote.await
import com.torsabex.emonote.logIn
import com.torsabex.emonote.passConsentAndIntro
import com.torsabex.emonote.pastTheLock
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tab
import com.torsabex.emonote.tap
import com.torsabex.emonote.tickTerms
import com.torsabex.emonote.typeIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp") // a phone's screen
class AuthTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * The phone number used by the tests that look the user up through server.userByPhone after
     * logging in.
     */
    private val phone = "13800000001"
    private val server get() = Backend.server
    /**
     * The activity-scoped root phase, which is the test's measure of which top-level screen is
     * showing.
     */
    private val phase get() = ViewModelProvider(app.activity)[RootViewModel::class.java].phase.value

    /** A new account logged in, on the invite code screen. */
    private fun atInviteCode() {
        app.passConsentAndIntro()
        app.logIn(phone)
        app.await { phase == RootPhase.INVITE_CODE }
        app.pastTheLock()
    }

    /** The legal document's WebView: the address it loaded. */
    private fun loadedDocument(): String? {
        // A depth-first search that returns the first WebView found. A child's subtree is searched
        // before its later siblings, so with several WebViews the earliest in layout order is
        // chosen.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Returns null when no WebView is attached, which closeDocument relies on to show the
        // document was dismissed.
        return find(app.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }

    private fun closeDocument() {
        app.onNodeWithContentDescription("关闭", useUnmergedTree = true).performClick()
        app.advance()
        assertNull(loadedDocument())
    }

    @Test
    fun theLoginNeedsTheTermsAndTheRightCodeAndResendWaitsSixtySeconds() {
        app.passConsentAndIntro()
        app.typeIn(0, phone)
        app.tap("获取验证码")
        // Waiting until the server holds a code shows the request was sent before the countdown is
        // checked.
        app.await { server.smsCode(phone) != null }
        app.await { !app.shows("获取验证码") } // the countdown runs
        // A code the test expects the server to refuse.
        app.typeIn(1, "000000")
        app.tap("登录/注册")
        // While the terms are unticked, the tap only shows the prompt to agree first.
        assertTrue(app.shows("请先阅读并同意协议"))
        app.tickTerms()
        app.advance(500)
        app.tap("登录/注册")
        app.await { app.shows("验证码错误或已过期") }
        assertEquals(RootPhase.LOGIN, phase)
        // The resend countdown lasts 60 seconds, and the extra 100 ms puts the clock past its end
        // so the button label returns.
        app.advance(60_000)
        app.advance(100)
        assertTrue(app.shows("获取验证码"))
    }

    @Test
    fun theInviteScreenRefusesAWrongCodeAndBindsARightOne() {
        // The inviter is created first so that its invite code exists to be bound.
        val inviter = server.addUser("13900000009")
        atInviteCode()
        // The server does not know this code, so the phase stays on INVITE_CODE.
        app.typeIn(0, "INV0000")
        app.tap("确认")
        app.await { app.shows("邀请码无效") }
        assertEquals(RootPhase.INVITE_CODE, phase)
        // Replacing the field's text, rather than typing into it, discards the wrong code before
        // the inviter's code goes in.
        app.onAllNodes(hasSetTextAction(), useUnmergedTree = true)[0].performTextReplacement(inviter.inviteCode)
        app.advance(500)
        app.tap("确认")
        app.await { phase == RootPhase.ONBOARDING }
        assertEquals(inviter.id, server.userByPhone(phone)!!.inviterId)
    }

    @Test
    fun afterSkippingTheInviteCodeEachOnboardingStepHoldsNextUntilFilledAndTheArchiveIsSaved() {
        atInviteCode()
        app.tap("跳过")
        app.await { phase == RootPhase.ONBOARDING }
        app.pastTheLock()
        assertNull(server.userByPhone(phone)!!.inviterId)
        // Each step: Next does nothing until the step's answers are given.
        fun next(label: String, stays: String) {
            app.tap(label)
            assertTrue(app.shows(stays))
        }
        next("下一步", "我们该如何称呼你")
        app.typeIn(0, "小雨")
        next("下一步", "我们该如何称呼你")
        app.tap("女")
        app.tap("下一步")
        next("下一步", "你目前的感情状态是")
        app.tap("恋爱中")
        app.tap("下一步")
        app.tap("男")
        next("下一步", "关于TA")
        app.tap("异地")
        app.tap("下一步")
        // The last step confirms with a different label, and it stays until both the number and a
        // choice are given.
        next("确认", "更深层的关系细节")
        app.typeIn(0, "2")
        app.tap("无")
        next("确认", "更深层的关系细节")
        app.tap("势均力敌/互相尊重")
        app.tap("确认")
        app.await { phase == RootPhase.MAIN }
        app.await { server.userByPhone(phone)!!.archive != null }
        val archive = server.userByPhone(phone)!!.archive.toString()
        // The archive is compared through its string form, and each chosen answer must appear in
        // it.
        listOf("小雨", "男", "异地", "势均力敌").forEach { assertTrue(archive, archive.contains(it)) }
        // The nickname comes from the first step's answer and reaches the server separately, so it
        // is awaited.
        app.await { server.userByPhone(phone)!!.nickname == "小雨" }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheCallsRetried() {
        val user = app.atMain()
        // Three notebooks, so the profile count reads 3 only after the stats have reloaded under a
        // refreshed token.
        repeat(3) { server.folders[900L + it] = StandInServer.Folder(900L + it, user.id, "本子$it", null, false, false) }
        // From here every access token is refused, and the next calls must refresh first.
        server.expireAccessTokens()
        // The profile reloads its stats, guides and membership at once: one refresh serves them all
        // (a second one would be refused, the stand-in's refresh tokens being good once, and sign out).
        app.await {
            // Invalidating three topics together starts concurrent reloads that must share a
            // single refresh; the loop repeats the invalidation until the count shows.
            server.invalidate(user.id, "user_stats", "service_guides", "membership")
            app.advance(500)
            // Matches a node reading "3" that has a sibling showing the notebook label.
            app.onAllNodes(hasText("3") and hasAnySibling(hasText("日记本")), true).fetchSemanticsNodes().isNotEmpty()
        }
        app.advance(2_000)
        // The phase is still MAIN two seconds later, so no second refresh failed and signed the
        // user out.
        assertEquals(RootPhase.MAIN, phase)
    }

    @Test
    fun legalDocumentsOpenFromTheConsentGateTheLoginTermsAndTheSettings() {
        // The consent gate's outline: tap inside its 《隐私政策》 link.
        app.advance(500)
        // The link is part of one longer text node, so tapping the node's centre would miss it.
        val outline = app.onNodeWithText("《隐私政策》", substring = true, useUnmergedTree = true)
        val layout = mutableListOf<TextLayoutResult>()
        // Fills the list with the node's text layout, which holds the position of each character.
        outline.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        // indexOf gives the opening bracket, and +2 moves to the title's second character, so the
        // click lands inside the link rather than at its edge.
        val box = layout[0].getBoundingBox(layout[0].layoutInput.text.indexOf("《隐私政策》") + 2)
        outline.performTouchInput { click(Offset(box.center.x, box.center.y)) }
        app.advance()
        assertEquals("https://app-docs.example/legal/privacy.html#android", loadedDocument())
        closeDocument()
        // Accepts the consent gate, then steps through the intro pages to the login screen.
        app.tap("同意并继续")
        app.advance(2_000)
        app.tap("下一步")
        app.tap("下一步")
        app.tap("开始使用")
        app.await { app.shows("登录/注册") }
        app.advance(2_000)
        // The terms link under the login form opens the service agreement.
        app.tap("《用户服务协议》")
        assertTrue(app.shows("用户服务协议"))
        assertEquals("https://app-docs.example/legal/terms.html#android", loadedDocument())
        closeDocument()
        // Settings, after logging in.
        app.atMain(onLoginScreen = true)
        app.tab(2)
        app.tap("设置")
        // Brings the item into view on a long settings list; runCatching lets the test go on when
        // no scroll is possible.
        runCatching { app.onNodeWithText("第三方信息清单", useUnmergedTree = true).performScrollTo() }
        app.tap("第三方信息清单")
        // The third-party list opens the same privacy address as the consent gate.
        assertEquals("https://app-docs.example/legal/privacy.html#android", loadedDocument())
    }
}
