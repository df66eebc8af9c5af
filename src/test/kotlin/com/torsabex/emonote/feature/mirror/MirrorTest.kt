package com.torsabex.emonote.feature.mirror

import android.media.AudioTrack
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.torsabex.emonote.Backend
import com.torsabex.emonote.ENTRY_TEXT
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.enterMain
import com.torsabex.emonote.press
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tap
import com.torsabex.emonote.waitFor
import com.torsabex.emonote.writeClearEntry
import dagger.hilt.android.EntryPointAccessors
import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The phone's speaker: it plays what the app wrote at the pace of the app's clock (Robolectric's own
 * AudioTrack counts all that was written as played at once, so a report's voice would end at once).
 */
@Implements(AudioTrack::class)
internal class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    /**
     * playedMs holds the time played up to the last pause or flush. since is the uptime when
     * playing began, or -1 while paused.
     */
    private var playedMs = 0L
    private var since = -1L

    /**
     * For example, 300 ms played before a pause and 200 ms since resuming give 500.
     */
    private fun played() = playedMs + if (since < 0) 0 else SystemClock.uptimeMillis() - since

    @Implementation override fun play() { super.play(); since = SystemClock.uptimeMillis() }

    /**
     * A pause folds the running stretch into playedMs, so the head holds still until play() starts
     * a new stretch.
     */
    @Implementation protected fun native_pause() { playedMs = played(); since = -1 }

    /**
     * A flush restarts the count at zero. While playing, the stretch restarts at now, so time
     * before the flush is not counted.
     */
    @Implementation override fun flush() { super.flush(); playedMs = 0; if (since >= 0) since = SystemClock.uptimeMillis() }

    /**
     * The head never passes what was written nor what the clock allows. At 44100 Hz, 500 ms played
     * caps it at 22050 frames.
     */
    @Implementation override fun getPlaybackHeadPosition() = minOf(super.getPlaybackHeadPosition(), (played() * track.sampleRate / 1000).toInt())

    /** Takes only what its buffer has room for, as a device's track does. */
    @Implementation override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        // The super head counts every frame written, and the paced head counts those played. Their
        // difference is the frames still queued. At 2 bytes per sample, 4096 buffer frames with
        // 1000 queued in stereo leave (4096 - 1000) * 2 * 2 = 12384 bytes.
        val room = (track.bufferSizeInFrames - super.getPlaybackHeadPosition() + getPlaybackHeadPosition()) * track.channelCount * 2
        return super.native_write_native_bytes(buffer, position, minOf(size, room), format, blocking)
    }
}

/** Mirror reports (M1), quota (M2) and voice (M3), from a notebook's new entry against the stand-in. */
@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp")
class MirrorTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * Read on every use rather than captured once.
     */
    private val server get() = Backend.server

    /** Logs in with a notebook on the stand-in, writes [ENTRY_TEXT] as a new entry in it until the mirror can open. */
    private fun writeEntry(prepare: (StandInServer.User) -> Unit = {}): StandInServer.Entry {
        val user = app.enterMain()
        // The folder is added on the server directly. The app learns of it only once it reloads,
        // which the lifecycle round trip below brings about.
        server.folders[990_000L] = StandInServer.Folder(990_000L, user.id, "心事本", null, false, true)
        prepare(user)
        // Stopping and resuming the activity lets its screens refetch and pick up the added
        // folder.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitFor("the notebook and the home intro") { app.shows("心事本") && app.shows("立即体验") }
        // The intro's button does not take a touch here (the home's area, not the mirror's): pressed by its action.
        app.press("立即体验")
        app.waitFor("the notebook") {
            // Repeats the tap until the notebook opens, but never while the intro is still up.
            if (!app.shows("写日记") && !app.shows("立即体验")) app.tap("心事本")
            app.shows("写日记")
        }
        app.tap("写日记")
        return app.writeClearEntry()
    }


    private fun openMirror() {
        app.tap("开启魔镜")
        app.waitFor("the privacy prompt") { app.shows("生成魔镜报告") }
    }

    @Test
    fun aReportIsGeneratedFromTheEntryShownAndTakesFeedback() {
        val entry = writeEntry()
        openMirror()
        // The quota fetches that the use's invalidation starts land before the use's own answer, the
        // notebook's (the older of the two) last, so it is refused.
        server.answerDelaysMs = mapOf("diary/mirror/quota/lots" to 1_000, "diary/${entry.id}/use-mirror" to 2_500)
        app.tap("同意并生成")
        assertTrue(app.shows("魔镜正在生成报告"))
        app.waitFor("the report") { app.shows("这份报告说中你了吗？") }
        assertTrue(app.shows("你写下：「今天晚上和男朋友又吵架了"))
        assertTrue(entry.mirrorUsed)
        app.tap("有点像")
        // The feedback field is the last text field in the tree.
        app.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput("挺准的")
        app.advance()
        app.tap("提交反馈")
        app.waitFor("the feedback sent") { entry.feedback != null && app.shows("感谢你的反馈") }
        // The choice "有点像" is what reaches the server as "partial".
        assertTrue(entry.feedback.toString().contains("partial"))
        // One of the two uses is spent: the notebook's header and the write page both count the one left.
        app.advance(5_000)
        assertTrue(app.shows("魔镜 1 次") && !app.shows("0 次"))
    }

    @Test
    fun aReportArrivingAfterTheUserLeftIsMarkedUnseen() {
        val entry = writeEntry()
        openMirror()
        app.tap("同意并生成")
        app.tap("留在当前页")
        app.tap("‹")
        app.waitFor("the entry marked with a new report") { app.shows("新报告") }
        app.onAllNodes(hasText("今天晚上和男朋友", substring = true), true).onFirst().performClick()
        app.advance()
        app.waitFor("the report on reopening") { app.shows("你写下：「今天晚上和男朋友又吵架了") }
        assertTrue(entry.report != null)
    }

    @Test
    fun withNoQuotaLeftAPackIsBoughtAndTheQuotaRisesOnlyOnceTheOrderIsPaid() {
        // Every lot is emptied before the app first reads the quota, so the mirror opens with none
        // left.
        writeEntry { user -> server.quotaLots.getValue(user.id).forEach { it.remaining = 0 } }
        openMirror()
        app.press("额度明细")
        // Lots expire 30 days after today, and the screen shows the date with slashes.
        val expiry = LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
        app.waitFor("the quota lots") { app.shows("新客体验") && app.shows("将于 $expiry 失效") }
        app.press("购买魔镜额度")
        app.waitFor("the purchase sheet's packs") { app.shows("魔镜10次") }
        app.tap("魔镜10次")
        app.tap("微信支付")
        app.press("立即支付")
        // WeChat is not installed here, so the payment cannot finish in the app. The order stays
        // open on the server.
        app.waitFor("the unpaid message") { app.shows("未安装微信") }
        val order = server.orders.values.single()
        // The "魔镜10次" pack is product 12 on the server.
        assertEquals(12L, order.productId)
        // The quota must not rise before the order is paid.
        assertTrue(!app.shows("10 次"))
        server.markPaid(order.orderNo)
        app.waitFor("the quota up") { app.shows("10 次") }
    }

    @Test
    fun aGenerationTheServerRefusesForWantOfQuotaFailsWithARetryAndSpendsNothing() {
        val entry = writeEntry()
        // Spent on another device after this one counted its quota.
        server.quotaLots.values.flatten().forEach { it.remaining = 0 }
        openMirror()
        app.tap("同意并生成")
        app.waitFor("the failure") { app.shows("生成失败，请稍后重试") && app.shows("重试") }
        // A refused generation neither marks the entry used nor leaves a report.
        assertTrue(!entry.mirrorUsed && entry.report == null)
        app.tap("关闭")
        assertTrue(!app.shows("生成失败，请稍后重试"))
    }

    @Test
    @Config(shadows = [PacedAudioTrack::class])
    fun theReportIsReadAloudWithMovingBarsAndScrubbing() {
        val entry = writeEntry()
        openMirror()
        app.tap("同意并生成")
        app.waitFor("the report and its voice") { app.shows("这份报告说中你了吗？") && app.onAllNodes(hasContentDescription("播放语音"), true).fetchSemanticsNodes().isNotEmpty() }
        // The player's state is read through its Hilt entry point, so progress and bars are
        // checked directly rather than from the screen.
        val voice = EntryPointAccessors.fromApplication(app.activity, MirrorVoicePlayerEntryPoint::class.java).mirrorVoicePlayer.uiState
        // Clicked through its semantics action rather than by a touch. The same button takes a
        // held touch for scrubbing below.
        app.onNodeWithContentDescription("播放语音", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("playing with bars") { voice.value.isPlaying && voice.value.progress > 0f && voice.value.spectrum.any { it > 0f } }
        app.advance(100)
        app.onNodeWithContentDescription("暂停语音", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        app.advance(200)
        val at = voice.value.progress
        // The progress is kept under 0.4, so the half-screen drag below (+0.45 to +0.55) stays
        // within the report's length.
        assertTrue(!voice.value.isPlaying && at > 0f && at < 0.4f)
        // Held past 450 ms, a drag across half the screen moves the position half the report on.
        val button = app.onNodeWithContentDescription("播放语音", useUnmergedTree = true)
        button.performTouchInput { down(center) }
        // 600 ms is past the 450 ms hold that starts scrubbing.
        app.advance(600)
        assertTrue(voice.value.isScrubbing)
        button.performTouchInput { moveBy(Offset(app.activity.window.decorView.width * 0.5f, 0f)) }
        app.advance(100)
        button.performTouchInput { up() }
        app.advance(200)
        assertTrue(!voice.value.isScrubbing && voice.value.progress in at + 0.45f..at + 0.55f)
        // The voice lasts one VOICE_MS_PER_CHAR per character without newlines. At 150 ms per
        // character, 200 characters make 30 s.
        val seconds = entry.report!!.replace("\n", "").length * StandInServer.VOICE_MS_PER_CHAR / 1000f
        // The time, shown as "0:ss", must fall in the same band as the progress, in whole seconds.
        assertTrue(voice.value.currentTimeText.removePrefix("0:").toInt() in ((at + 0.45f) * seconds).toInt()..((at + 0.55f) * seconds).toInt())
    }

    @Test
    fun aReportGeneratingWhenTheAppRestartsStillArrivesMarkedUnseen() {
        val entry = writeEntry()
        openMirror()
        app.tap("同意并生成")
        // The server has taken the use, so the generation is running when the activity closes.
        app.waitFor("the generation asked") { entry.mirrorUsed }
        // A restart: the activity ends with its view models; the next start resumes from what was stored.
        app.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Gives the server's generation time to finish before the reopened app loads its
            // entries.
            app.advance(3_000)
            app.waitFor("the notebook") { app.shows("心事本") }
            app.tap("心事本")
            app.waitFor("the entry marked with a new report") { app.shows("新报告") }
            assertTrue(entry.report != null)
        }
    }
}
