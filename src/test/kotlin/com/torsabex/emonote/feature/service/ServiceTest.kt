/*
 * Runs the service tab through MainActivity against Backend.server. Helpers log in and reach the
 * tab, open a session and bring the advisor in, or write a new entry and leave an unpaid WeChat
 * order; each test continues from one of these points. Payments are settled by calling markPaid on
 * the server, after which the app must notice the change on its own. Calls, the floating ball,
 * extensions, reviews and the waiting music are checked through the RootViewModel's callController
 * and Robolectric's shadows, and the @After step ends the call window so nothing carries into the
 * next test.
 */
package com.torsabex.emonote.feature.service

import android.app.Application
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.ENTRY_TEXT
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.atMain
import com.torsabex.emonote.await
import com.torsabex.emonote.clarity
import com.torsabex.emonote.press
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tab
import com.torsabex.emonote.tap
import com.torsabex.emonote.waitFor
import com.torsabex.emonote.writeClearEntry
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    /** A user on the service tab; [paid] gives the account an unused paid service. */
    private fun onServiceTab(paid: Int = 0): StandInServer.User {
        // The unused paid service count is set before the tab opens, so the advisor's page can
        // start a session without a payment step.
        val user = app.atMain().apply { unusedPaidServices = paid }
        app.tab(1)
        // Polls for up to 30 s, moving the app's clock 100 ms per poll, until the advisor list
        // shows.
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
        // Fails unless exactly one session exists, the one just started.
        val session = Backend.server.sessions.values.single()
        // The server lets the advisor join; the call button is awaited only after this.
        Backend.server.advisorReady(session.id)
        app.await { app.shows("发起通话") }
        return session
    }


    /** Writes [ENTRY_TEXT] as a new entry from the service picker and pays for it by WeChat (not installed here): the order it leaves. */
    private fun payForANewEntryByWechat(): StandInServer.Order {
        val user = onServiceTab()
        // Added before the picker opens, so the picker's first fetch can see the notebook.
        Backend.server.folders[990_000L] = StandInServer.Folder(990_000L, user.id, "心事本", null, false, true)
        app.press("开始破局")
        app.waitFor("the picker") { app.shows("新建笔记") }
        // Lets the picker settle for a second before the press.
        app.advance(1_000)
        app.press("新建笔记")
        app.writeClearEntry()
        app.press("立即疏导")
        app.waitFor("the prep popup") { app.shows("确认开始") }
        // Checked here because the popup must stay open for the confirm press that follows.
        app.tap("服务准备说明") // a tap on the card, not the backdrop, leaves it open
        assertTrue(app.shows("确认开始"))
        app.press("确认开始")
        app.waitFor("the channel picker") { app.shows("微信支付") }
        app.press("微信支付")
        app.waitFor("the failure dialog") { app.shows("결제 실패") }
        // The failed payment leaves exactly one order, returned so a test can inspect or settle
        // it.
        return Backend.server.orders.values.single()
    }

    @Test
    fun aNewEntryForTheServicePaidByWechatWithoutWechatEndsUnpaidAndOpensNoSession() {
        // A payment that never completed leaves the order cancelled and opens no session.
        assertEquals("cancelled", payForANewEntryByWechat().status)
        assertTrue(Backend.server.sessions.isEmpty())
    }

    @Test
    fun onceTheOrderIsPaidTheEntryOpensTheSession() {
        val order = payForANewEntryByWechat()
        // The order is paid on the server after the failure. The dialog is then dismissed and the
        // entry is picked again from the tab.
        Backend.server.markPaid(order.orderNo)
        app.press("확인")
        app.waitFor("the tab") { app.shows("开始破局") }
        app.press("开始破局")
        app.waitFor("the entry in the picker") { app.onAllNodes(hasText("今天晚上和男朋友", substring = true), true).fetchSemanticsNodes().isNotEmpty() }
        app.advance(1_000)
        app.press("今天晚上和男朋友")
        // Waits, 500 ms per poll, until the entry's clarity reaches 50; the start button is
        // pressed only after that.
        app.waitFor("the entry clear enough") { app.advance(500); app.clarity() >= 50 }
        app.press("立即疏导")
        app.waitFor("the prep popup") { app.shows("确认开始") }
        app.press("确认开始")
        // Matches the session by the order's diary id, so the session found must be the one opened
        // for this entry.
        app.waitFor("the session") { app.advance(500); Backend.server.sessions.values.any { it.diaryId == order.diaryId } && app.shows("等待 林老师 接入") }
    }

    @Test
    fun theTabListsOnlineAdvisorsRefreshesThemAndShowsAnAdvisorsReviews() {
        val user = onServiceTab()
        // An ended session with a rating and review text, which the advisor's page must list.
        Backend.server.sessions[7002] = StandInServer.Session(7002, user.id, 2, null).apply {
            phase = "ended"; review = buildJsonObject { put("ratingScore", 5); put("reviewContent", "很温柔，也很清醒。") }; reviewedAt = "2026-11-01 10:00:00"
        }
        // Replacing the first advisor's triple with false as its last value makes the test expect
        // that advisor to leave the list at the next refresh, while another stays.
        Backend.server.advisors[0] = Triple(1L, "林老师", false)
        app.await { app.advance(1_000); app.shows("周老师") && !app.shows("林老师") }
        app.tap("周老师")
        app.await { app.shows("很温柔，也很清醒。") }
    }

    @Test
    fun aCallMutesSwitchesSpeakerPausesResumesAndLeavingTheAppShowsTheFloatingBall() {
        // Lets the app draw over other apps, so leaving the app during a call can show the
        // overlay.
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
        // Robolectric records a started service without running it. The test checks the record,
        // then builds the service itself below.
        assertEquals(CallOverlayService::class.java.name, shadowOf(application).nextStartedService.component?.className)
        val overlay = Robolectric.buildService(CallOverlayService::class.java).create().get()
        // Dropping the activity to CREATED stands for the user leaving the app; idling the main
        // looper then runs the work that follows.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The ball is the single view the overlay added to its window manager with this content
        // description.
        val ball = Shadow.extract<ShadowWindowManagerImpl>(overlay.getSystemService(WindowManager::class.java)).views.single { it.contentDescription == "返回通话" }
        ball.performClick()
        // Tapping the ball starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(overlay).nextStartedActivity.component?.className)
    }

    @Test
    fun underFiveMinutesLeftTheCallIsExtendedBy30MinutesOnlyOnceTheOrderIsPaid() {
        val session = sessionWithReadyAdvisor()
        // 305 s left, just above five minutes. The extension offer appears only once the remaining
        // time falls under five minutes, hence the poll below.
        session.deadline = System.currentTimeMillis() + 305_000
        app.tap("发起通话")
        app.waitUntil(20_000) { app.advance(100); app.shows("续时 30 分钟") }
        app.press("续时 30 分钟")
        app.press("微信支付")
        app.waitFor("the unpaid message") { app.shows("支付未完成，本次服务时间未延长。") }
        val order = Backend.server.orders.values.single()
        // The order is an extension tied to this session.
        assertEquals("one_on_one_extend" to session.id, order.bizType to order.sessionId)
        app.press("确定")
        // Before payment the deadline is unchanged and still under five minutes away.
        app.waitFor("the call on, not extended") { app.shows("通话中") && session.deadline - System.currentTimeMillis() < 5 * 60_000 }
        Backend.server.markPaid(order.orderNo)
        // Once paid, 30 minutes are added to about five minutes left: 305 s plus 1800 s is 2105 s,
        // about 35 minutes. The timer therefore shows 34 or 35 before its full-width colon.
        app.waitFor("the time extended") { app.shows("34：") || app.shows("35：") }
    }

    @Test
    fun theAdvisorEndsTheServiceAndTheAppTakesAReview() {
        val session = sessionWithReadyAdvisor()
        app.tap("发起通话")
        app.await { app.shows("通话中") }
        Backend.server.endService(session.id)
        app.waitFor("the review") { app.shows("服务已结束") }
        // Clicking the fourth star sets the rating sent to 4.
        app.onAllNodesWithText("★", useUnmergedTree = true)[3].performClick()
        app.onAllNodes(hasSetTextAction(), useUnmergedTree = true)[0].performTextInput("听我说完了，很受用。")
        app.advance()
        app.press("提交评价")
        app.waitFor("the review on the stand-in") { session.review != null }
        // The JSON number prints bare, while the review string below prints with its quotes.
        assertEquals("4", session.review!!["ratingScore"].toString())
        assertEquals("\"听我说完了，很受用。\"", session.review!!["reviewContent"].toString())
    }

    @Test
    fun theMusicOfTheDayPlaysWhileWaitingAndPausesDuringTheCall() {
        sessionWithReadyAdvisor()
        val bgm = ViewModelProvider(app.activity)[RootViewModel::class.java].callController.bgm
        // The music starts while the session waits for the call.
        app.await { bgm.isPlaying.value }
        app.tap("发起通话")
        app.await { app.shows("通话中") }
        assertFalse(bgm.isPlaying.value)
        // Asked to play during the call, the music still stays silent.
        bgm.play()
        app.advance()
        assertFalse(bgm.isPlaying.value)
    }

    @Test
    fun theReportsListShowsTheFinishedService() {
        val user = app.atMain()
        // An ended session with a guide, placed on the server before the profile tab opens.
        Backend.server.sessions[7001] = StandInServer.Session(7001, user.id, 2, 8002).apply { phase = "ended"; actionGuide = "本周找一个安静的时刻，说出你的一个需要。" }
        app.tab(2)
        app.tap("服务报告")
        app.await { app.shows("周老师") }
        // The finished status shows as its label, and the text done never appears.
        assertTrue(app.shows("本周找一个安静的时刻") && app.shows("已完成") && !app.shows("done"))
    }
}
