/*
 * Drives the profile tab end to end through MainActivity against Backend.server. Each test logs in
 * with onMainTabs, edits that user's records on the server, then checks what the tab shows or what
 * the server received. The server is always changed first. The app is then made to read the change
 * in one of three ways: by invalidating a key, by ending a service, or through the tab's own
 * fetch.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.app.RootPhase
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.await
import com.torsabex.emonote.dumpOnFailure
import com.torsabex.emonote.feature.main.MainViewModel
import com.torsabex.emonote.logIn
import com.torsabex.emonote.onMainTabs
import com.torsabex.emonote.pastHomeIntro
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tab
import com.torsabex.emonote.tap
import com.torsabex.emonote.typeIn
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp") // a phone's screen
class ProfileTest {
    /**
     * This is not a rule on its own. The chain below wraps it, so the rule from dumpOnFailure runs
     * inside the activity's lifetime and can act before the compose rule tears the activity down.
     */
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: org.junit.rules.RuleChain = org.junit.rules.RuleChain.outerRule(app).around(app.dumpOnFailure())

    /**
     * A getter, so each use reads Backend.server at that moment rather than a value captured when
     * the test class was built.
     */
    private val server get() = Backend.server

    /**
     * True if some node's text is exactly the number and one of its siblings' text is exactly the
     * label. Exact matching keeps a label from matching a longer one, so a count beside 日记本 does
     * not satisfy statShows(n, "日记").
     */
    private fun statShows(value: Int, label: String) =
        app.onAllNodes(hasText(value.toString()) and hasAnySibling(hasText(label)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun profileShowsTheNicknameTheCountedStatsAndTheMembershipBadge() {
        val me = app.onMainTabs()
        me.nickname = "小鹿"
        val folder = StandInServer.Folder(901, me.id, "默认", null, false, true).also { server.folders[it.id] = it }
        // Three entries on two distinct days, so the entry stat must read 3 and the days stat 2.
        // That holds only if each day is counted once.
        for ((id, day) in listOf(902L to "2026-01-01", 903L to "2026-01-01", 904L to "2026-01-02"))
            server.entries[id] = StandInServer.Entry(id, me.id, folder.id, null).apply { diaryDate = day }
        // One ended session, so the service count must read 1.
        server.sessions[905] = StandInServer.Session(905, me.id, 1, null).apply { phase = "ended" }
        // Marks the user's stats stale after the records are in place; the await below needs the
        // profile to show counts that include them.
        server.invalidate(me.id, "user_stats")
        app.tab(2)
        app.await { app.shows("小鹿") && statShows(3, "日记") }
        assertTrue(app.shows("UID: ${me.uid}"))
        // Counted from the server instead of fixed at one, since the account may own folders
        // besides the one added above.
        assertTrue(statShows(server.folders.values.count { it.owner == me.id }, "日记本"))
        assertTrue(statShows(2, "使用天数"))
        assertTrue(statShows(1, "服务次数"))
        app.tap("开通会员")
        app.await { app.shows("探索会员权益") }
    }

    @Test
    fun aFinishedServiceBringsANewGuideCardWithTheTabsRedDotUntilSeen() {
        val me = app.onMainTabs()
        app.tab(2)
        val main = ViewModelProvider(app.activity)[MainViewModel::class.java]
        // Starts empty, so the set checked below can only come from the service ended here.
        assertTrue(main.guideBadgeKeys.value.isEmpty())
        server.sessions[950] = StandInServer.Session(950, me.id, 1, null).apply { phase = "in_service" }
        // Ending the service with an action guide brings the card. Its badge key is the session id
        // as text, hence "950" below.
        server.endService(950, "本周找一个安静的时刻，说出你的一个需要。")
        app.await { app.shows("服务行动指南") && app.shows("林老师") }
        assertEquals(setOf("950"), main.guideBadgeKeys.value)
        app.tap("服务行动指南")
        // Opening the guide clears the badge.
        app.await { main.guideBadgeKeys.value.isEmpty() }
    }

    @Test
    fun theAgentFormNeedsRegionNameAndPhoneThenBindsThePhoneBySmsAndSubmits() {
        val me = app.onMainTabs()
        // With no phone bound, the form needs an SMS code before it submits.
        me.phone = null
        app.tab(2)
        app.tap("成为代理")
        app.tap("立即申请")
        app.await { app.shows("发送验证码") }
        app.tap("提交申请")
        // An empty form is refused and nothing is submitted.
        assertFalse(app.shows("申请已提交"))
        app.tap("选择省/市/区")
        app.tap("确定")
        assertFalse(app.shows("选择省/市/区"))
        // The phone is typed in two parts. These five digits are too short; with 678901 appended
        // below, they make the eleven-digit number checked at the end.
        app.typeIn(1, "12345")
        app.tap("提交申请")
        assertFalse(app.shows("申请已提交")) // no name yet
        app.typeIn(0, "王五")
        app.tap("提交申请")
        // With region and name filled, only the five-digit phone now blocks submission.
        app.await { app.shows("请填写有效手机号码") }
        app.typeIn(1, "678901")
        app.tap("发送验证码")
        // Polls until the server holds a code for the full number; the code field is then filled
        // from it.
        app.await { server.smsCode("12345678901") != null }
        app.typeIn(2, server.smsCode("12345678901")!!)
        app.tap("提交申请")
        app.await { app.shows("申请已提交") }
        // Submitting also bound the phone to the account on the server.
        assertEquals("12345678901", me.phone)
        assertEquals("王五", me.agent!!["contactName"].toString().trim('"'))
    }

    @Test
    fun signingOutReturnsToLoginAndTheNextLoginShowsTheOtherAccount() {
        val me = app.onMainTabs()
        me.nickname = "小鹿"
        server.invalidate(me.id, "user_stats")
        app.tab(2)
        app.await { app.shows("小鹿") }
        app.tap("设置")
        app.tap("账号与绑定")
        app.tap("退出登录")
        app.tap("退出")
        val root = ViewModelProvider(app.activity)[RootViewModel::class.java]
        app.await { root.phase.value == RootPhase.LOGIN && app.shows("登录/注册") }
        // A second account whose nickname must replace the first account's on the profile.
        server.addUser("13800000002", buildJsonObject { put("phase", "dating") }).nickname = "阿木"
        app.advance(60_000) // the first login's SMS countdown runs out
        // Fields 0 and 1 still hold the previous login's number and code, so both are cleared
        // before logging in again.
        for (i in 0..1) app.onAllNodes(hasSetTextAction(), useUnmergedTree = true)[i].performTextClearance() // the last login's number and code
        app.logIn("13800000002")
        app.pastHomeIntro()
        app.tab(2)
        app.await { app.shows("阿木") }
        assertFalse(app.shows("小鹿"))
    }
}
