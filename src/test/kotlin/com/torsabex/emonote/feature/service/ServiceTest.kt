package com.torsabex.emonote.feature.service

import android.app.Application
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainViewModel
import androidx.test.core.app.ApplicationProvider
import com.torsabex.emonote.AppRule
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteApplication
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.advance
import com.torsabex.emonote.atMain
import com.torsabex.emonote.await
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tap
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** An entry that speaks to every axis at length (as MirrorTest's), so that its clarity reaches 50%. */
private const val TEXT = "今天晚上和男朋友又吵架了，起因是他总是不回我消息，我发了很多条他都没有回复。" +
    "我感到很难过也很委屈，觉得自己在这段关系里一直是付出更多的那个人。每次我想认真和他谈一谈，他就说自己太忙了，让我不要想太多。" +
    "其实我心里很害怕，担心他已经不像以前那样在乎我了。我希望他能多关心我一点，哪怕只是下班路上给我打一个电话，告诉我他今天过得怎么样。" +
    "我也在想，是不是我对他的要求太高了？为什么我们之间会变成现在这样？下次见面的时候，我想平静地告诉他我的需要，我需要被理解，也需要他的陪伴。"

/** The service tab (S1–S4) and the music of the day (E3), from MainActivity against the stand-in. */
@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp")
class ServiceTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * The service window ends with its test, as with the app's process on a device: left open, the
     * call controller of this test's app would go on polling the next test's stand-in (same port)
     * with its dead token, and the 401s it gets sign out the next test's app (the session generation
     * is process-wide).
     */
    @After
    fun endServiceWindow() = app.runOnUiThread { ViewModelProvider(app.activity)[RootViewModel::class.java].callController.finish() }

    /** The bottom bar's item [index] (the items carry icons only: 69×40dp clickables, left to right). */
    private fun AppRule.openTab(index: Int) {
        val d = activity.resources.displayMetrics.density
        val selection = ViewModelProvider(activity)[MainViewModel::class.java].selected
        waitUntil(30_000) {
            val tab = onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
                .filter { kotlin.math.abs(it.size.width - 69 * d) <= 1 && kotlin.math.abs(it.size.height - 40 * d) <= 1 }
                .sortedBy { it.boundsInRoot.left }.getOrNull(index)
            if (tab != null) onNode(SemanticsMatcher("tab $index") { it.id == tab.id }, useUnmergedTree = true).performClick()
            advance(500)
            selection.value == MainTab.entries[index]
        }
    }

    /** A user on the service tab; [paid] gives the account an unused paid service. */
    private fun onServiceTab(paid: Int = 0): StandInServer.User {
        val user = app.atMain().apply { unusedPaidServices = paid }
        app.openTab(1)
        app.waitUntil(30_000) { app.advance(100); app.shows("林老师") }
        return user
    }

    /** Opens a session with 林老师 from the advisor's page (an unused paid service) and lets the advisor join. */
    private fun sessionWithReadyAdvisor(): StandInServer.Session {
        onServiceTab(paid = 1)
        app.tap("林老师")
        app.await { app.shows("开始服务") }
        app.tap("开始服务")
        app.await { app.shows("等待 林老师 接入") }
        val session = Backend.server.sessions.values.single()
        Backend.server.advisorReady(session.id)
        app.await { app.shows("发起通话") }
        return session
    }

    private fun waitFor(what: String, condition: () -> Boolean) = runCatching { app.await(condition) }
        .getOrElse { throw AssertionError("$what; screen:\n" + app.onRoot(useUnmergedTree = true).printToString(), it) }

    /** Presses the clickable that holds [text], by its action. */
    private fun AppRule.press(text: String) {
        onAllNodes(hasClickAction() and (hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true))), true).onLast().performSemanticsAction(SemanticsActions.OnClick)
        advance()
    }

    /** The clarity on the write page's buttons, in percent. */
    private fun clarity() = app.onAllNodes(hasText("%", substring = true), true).fetchSemanticsNodes()
        .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.firstNotNullOfOrNull { Regex("^(\\d+)%$").find(it.text)?.groupValues?.get(1)?.toInt() } }
        .maxOrNull() ?: 0

    /** Writes [TEXT] as a new entry from the service picker and pays for it by WeChat (not installed here): the order it leaves. */
    private fun payForANewEntryByWechat(): StandInServer.Order {
        val user = onServiceTab()
        Backend.server.folders[990_000L] = StandInServer.Folder(990_000L, user.id, "心事本", null, false, true)
        app.press("开始破局")
        waitFor("the picker") { app.shows("新建笔记") }
        app.advance(1_000)
        app.press("新建笔记")
        app.advance(3_000)
        for (guide in listOf("开始", "请点击先写标题和正文", "请点击这里开启魔镜")) {
            if (app.shows(guide)) app.tap(guide)
            app.advance(1_000)
        }
        app.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput(TEXT)
        app.advance(3_000)
        waitFor("the entry clear enough") { app.advance(500); clarity() >= 50 && Backend.server.entries.values.any { it.content == TEXT } }
        app.press("立即疏导")
        waitFor("the prep popup") { app.shows("确认开始") }
        app.press("确认开始")
        waitFor("the channel picker") { app.shows("微信支付") }
        app.press("微信支付")
        waitFor("the failure dialog") { app.shows("결제 실패") }
        return Backend.server.orders.values.single()
    }

    @Test
    fun aNewEntryForTheServicePaidByWechatWithoutWechatEndsUnpaidAndOpensNoSession() {
        assertEquals("cancelled", payForANewEntryByWechat().status)
        assertTrue(Backend.server.sessions.isEmpty())
    }

    @Test
    fun onceTheOrderIsPaidTheEntryOpensTheSession() {
        val order = payForANewEntryByWechat()
        Backend.server.markPaid(order.orderNo)
        app.press("확인")
        waitFor("the tab") { app.shows("开始破局") }
        app.press("开始破局")
        waitFor("the entry in the picker") { app.onAllNodes(hasText("今天晚上和男朋友", substring = true), true).fetchSemanticsNodes().isNotEmpty() }
        app.advance(1_000)
        app.press("今天晚上和男朋友")
        waitFor("the entry clear enough") { app.advance(500); clarity() >= 50 }
        app.press("立即疏导")
        waitFor("the prep popup") { app.shows("确认开始") }
        app.press("确认开始")
        waitFor("the session") { app.advance(500); Backend.server.sessions.values.any { it.diaryId == order.diaryId } && app.shows("等待 林老师 接入") }
    }

    @Test
    fun theTabListsOnlineAdvisorsRefreshesThemAndShowsAnAdvisorsReviews() {
        onServiceTab()
        Backend.server.advisors[0] = Triple(1L, "林老师", false)
        app.await { app.advance(1_000); app.shows("周老师") && !app.shows("林老师") }
        app.tap("周老师")
        app.await { app.shows("很温柔，也很清醒。") }
    }

    @Test
    fun aCallMutesSwitchesSpeakerPausesResumesAndLeavingTheAppShowsTheFloatingBall() {
        ShadowSettings.setCanDrawOverlays(true)
        val session = sessionWithReadyAdvisor()
        app.tap("发起通话")
        app.await { app.shows("通话中") }
        app.tap("静音")
        app.tap("取消静音")
        app.tap("扬声器")
        app.await { app.shows("关闭扬声器") }
        app.tap("挂断")
        app.await { app.shows("通话已暂停") && session.callStatus == "ended" }
        app.tap("继续通话")
        app.await { app.shows("通话中") && session.callStatus == "active" }
        val application = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(CallOverlayService::class.java.name, shadowOf(application).nextStartedService.component?.className)
        val overlay = Robolectric.buildService(CallOverlayService::class.java).create().get()
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val ball = Shadow.extract<ShadowWindowManagerImpl>(overlay.getSystemService(WindowManager::class.java)).views.single { it.contentDescription == "返回通话" }
        ball.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(overlay).nextStartedActivity.component?.className)
    }

    @Test
    fun underFiveMinutesLeftTheCallIsExtendedBy30MinutesOnlyOnceTheOrderIsPaid() {
        val session = sessionWithReadyAdvisor()
        session.deadline = System.currentTimeMillis() + 305_000
        app.tap("发起通话")
        app.waitUntil(20_000) { app.advance(100); app.shows("续时 30 分钟") }
        app.press("续时 30 分钟")
        app.press("微信支付")
        waitFor("the unpaid message") { app.shows("支付未完成，本次服务时间未延长。") }
        val order = Backend.server.orders.values.single()
        assertEquals("one_on_one_extend" to session.id, order.bizType to order.sessionId)
        app.press("确定")
        waitFor("the call on, not extended") { app.shows("通话中") && session.deadline - System.currentTimeMillis() < 5 * 60_000 }
        Backend.server.markPaid(order.orderNo)
        waitFor("the time extended") { app.shows("34：") || app.shows("35：") }
    }

    @Test
    fun theAdvisorEndsTheServiceAndTheAppTakesAReview() {
        val session = sessionWithReadyAdvisor()
        app.tap("发起通话")
        app.await { app.shows("通话中") }
        Backend.server.endService(session.id)
        waitFor("the review") { app.shows("服务已结束") }
        app.onAllNodesWithText("★", useUnmergedTree = true)[3].performClick()
        app.onAllNodes(hasSetTextAction(), useUnmergedTree = true)[0].performTextInput("听我说完了，很受用。")
        app.advance()
        app.press("提交评价")
        waitFor("the review on the stand-in") { session.review != null }
        assertEquals("4", session.review!!["ratingScore"].toString())
        assertEquals("\"听我说完了，很受用。\"", session.review!!["reviewContent"].toString())
    }

    @Test
    fun theMusicOfTheDayPlaysWhileWaitingAndPausesDuringTheCall() {
        sessionWithReadyAdvisor()
        val bgm = EntryPointAccessors.fromApplication(app.activity.application, EmoNoteApplication.AppEntryPoint::class.java).bgmPlayer
        app.await { bgm.isPlaying.value }
        app.tap("发起通话")
        app.await { app.shows("通话中") }
        assertFalse(bgm.isPlaying.value)
        bgm.play()
        app.advance()
        assertFalse(bgm.isPlaying.value)
    }

    @Test
    fun theReportsListShowsTheFinishedService() {
        val user = app.atMain()
        Backend.server.sessions[7001] = StandInServer.Session(7001, user.id, 2, 8002).apply { phase = "ended" }
        app.openTab(2)
        app.tap("服务报告")
        app.await { app.shows("周老师") }
        assertTrue(app.shows("本周找一个安静的时刻"))
    }
}
