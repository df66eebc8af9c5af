/*
 * Drives the diary home screen end to end. Each test logs in and seeds notebooks, entries,
 * sessions or archive data straight into the shared server maps. It then brings the activity back
 * to the foreground so the app reloads that data, and acts through Compose semantics nodes. Checks
 * go both ways: the tests wait on what the screen shows and on what the server maps hold after the
 * app's requests. Helpers such as tapBackdrop and typeInLastField pick nodes by size or tree
 * order, so they depend on the layout the screen produces. All waits poll with await, because the
 * app's threads and endless animations never leave the UI idle.
 */
package com.torsabex.emonote.feature.diary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.AppRule
import com.torsabex.emonote.enterMain
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tap
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Waits (in real time, while the app's threads work) until [condition] holds; the machine may be busy. */
private fun AppRule.await(condition: () -> Boolean) = waitUntil(60_000) { advance(200); condition() }

/**
 * The fixed qualifiers give a 393 by 852 dp screen, which the tab test's position filters rely on.
 * Native graphics mode lets view.draw produce real pixels for the red-dot check.
 */
@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp")
class DiaryHomeTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Backend.server is read on each access rather than captured, so it is always whatever server
     * Backend holds at that moment.
     */
    private val server get() = Backend.server
    /**
     * The logged-in user's id. folder and entry stamp it as owner, so they must run after login,
     * that is inside a seed lambda or later.
     */
    private var me = 0L

    /** Logged in on the home grid; [seed] puts notebooks and entries on the stand-in, seen on the app's return to the foreground. */
    private fun home(seed: () -> Unit = { folder(10, "我的日记", default = true) }) {
        me = app.enterMain().id
        seed()
        // Stepping down to STARTED and back to RESUMED replays a return to the foreground, which
        // is when the app fetches what seed just put on the server.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Waits for every seeded notebook name and the intro button together, so the intro is
        // dismissed only after the grid has loaded.
        app.await { server.folders.values.all { app.shows(it.name) } && app.shows("立即体验") }
        dismissIntro()
    }

    /** Taps the home intro's button until the intro is gone (a tap may land while the grid still settles). */
    private fun dismissIntro() = app.await {
        if (app.shows("立即体验")) app.tap("立即体验")
        // Returning whether the intro is gone makes await retry the tap on each poll until it
        // disappears.
        !app.shows("立即体验")
    }

    /**
     * Registers the notebook in server.folders under id, so the next foreground reload sees it;
     * reusing an id replaces the earlier notebook.
     */
    private fun folder(id: Long, name: String, default: Boolean = false) =
        StandInServer.Folder(id, me, name, null, false, default).also { server.folders[id] = it }

    /**
     * The third constructor argument is 10, the id home's default seed gives its notebook. The
     * date is stored through LocalDate.toString, in yyyy-MM-dd form.
     */
    private fun entry(id: Long, title: String, content: String, date: LocalDate = LocalDate.now()) =
        StandInServer.Entry(id, me, 10, null).apply { this.title = title; this.content = content; diaryDate = date.toString() }
            .also { server.entries[id] = it }

    /**
     * Counts in the unmerged tree, so one visible text can count more than once; tests compare
     * counts before and after rather than expecting exact numbers.
     */
    private fun count(text: String) = app.onAllNodes(hasText(text), true).fetchSemanticsNodes().size

    private fun typeInLastField(text: String) {
        // Relies on the field just opened being the last editable node in tree order; with no
        // editable field, n is 0 and index -1 fails.
        val n = app.onAllNodes(hasSetTextAction(), true).fetchSemanticsNodes().size
        app.onAllNodes(hasSetTextAction(), true)[n - 1].performTextReplacement(text)
        app.advance()
    }

    /** Taps the full-screen backdrop behind a sheet (the largest clickable, the first of its size). */
    private fun tapBackdrop() {
        val nodes = app.onAllNodes(hasClickAction(), true).fetchSemanticsNodes()
        // Area is width times height in pixels; on a tie, the first node in tree order wins, and
        // an empty list makes maxOf throw.
        val area = nodes.maxOf { it.size.width * it.size.height }
        val node = nodes.first { it.size.width * it.size.height == area }
        // Invoking the OnClick action on the UI thread skips touch injection, so no node drawn on
        // top can intercept the click.
        app.runOnUiThread { node.config[SemanticsActions.OnClick].action!!.invoke() }
        app.advance()
    }

    @Test
    fun tabsSwitchAndTheProfileTabShowsTheNewGuideDot() {
        home(seed = { folder(10, "我的日记", default = true); server.sessions[20L] = StandInServer.Session(20, me, 1, null).apply { phase = "ended"; actionGuide = "说出你的一个需要。" } })
        // Tabs are clickable nodes whose top lies in the bottom quarter of the root and that are
        // narrower than a third of its width, sorted left to right.
        val root = app.onRoot(true).fetchSemanticsNode().boundsInRoot
        val tabs = app.onAllNodes(hasClickAction(), true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top > root.bottom * 0.75f && it.boundsInRoot.width < root.width / 3 }
            .sortedBy { it.boundsInRoot.left }
        assertEquals(3, tabs.size)
        // Clicks by invoking the semantics action, as tapBackdrop does, then advances so the
        // switch is composed.
        fun select(i: Int) { app.runOnUiThread { tabs[i].config[SemanticsActions.OnClick].action!!.invoke() }; app.advance() }
        // A hidden tab keeps its nodes, with their semantics cleared: only the merged tree tells what shows.
        fun visible(text: String) = app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        // The ended session's action guide is new: a red dot on the profile tab.
        val dot = tabs[2].boundsInRoot
        // Polls fresh frames until some pixel inside the profile tab's bounds is strongly red (red
        // above 230, green below 90, blue below 80), since the dot appears only once the guide is
        // loaded.
        app.await {
            // The screen as drawn (captureToImage would wait for an idle that the endless animations never give).
            val view = app.activity.window.decorView
            // A new bitmap on each poll, so an earlier frame never satisfies a later check.
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            app.runOnUiThread { view.draw(android.graphics.Canvas(shot)) }
            (dot.left.toInt() until dot.right.toInt()).any { x ->
                (dot.top.toInt() until dot.bottom.toInt()).any { y -> shot.getPixel(x, y).let { Color.red(it) > 230 && Color.green(it) < 90 && Color.blue(it) < 80 } }
            }
        }
        // Each switch waits for one text of the selected tab to be visible and one text of another
        // tab to be gone.
        select(1)
        app.await { visible("林老师") && !visible("真相笔记") }
        select(2)
        app.await { visible("UID: EMO") && !visible("开始破局") }
        select(0)
        app.await { visible("真相笔记") && !visible("UID: EMO") }
    }

    @Test
    fun theGridShowsTheStandInsNotebooksAndTheFirstRunIntroCreatesEmoNote() {
        // Logs in without home's seed, so the user has no notebook and the first-run intro is
        // shown.
        me = app.enterMain().id
        app.await { app.shows("立即体验") }
        dismissIntro()
        // Dismissing the intro must make the app create a notebook named EmoNote for this user on
        // the server.
        app.await { server.folders.values.any { it.owner == me && it.name == "EmoNote" } }
        app.await { app.shows("写日记") }
        // Added while the app is inside the new notebook; the test expects going back to the grid
        // to reload and show it.
        folder(30, "旅行")
        app.onNodeWithContentDescription("返回", useUnmergedTree = true).performClick()
        app.advance()
        app.await { app.shows("旅行") && app.shows("EmoNote") && !app.shows("写日记") }
        // Exactly one EmoNote notebook: the creation must not repeat on later loads.
        assertEquals(1, server.folders.values.count { it.name == "EmoNote" })
    }

    @Test
    fun aNotebookIsCreatedWithNameLockAndUploadedCover() {
        home(seed = { folder(10, "我的日记", default = true) })
        app.tap("新建")
        app.await { app.shows("选取图片") }
        // The name is padded with spaces, but the later waits look for the bare name, so the app
        // must trim it.
        typeInLastField("  旅行 ")
        app.tap("锁定")
        app.tap("选取图片")
        // An 8 by 8 PNG on disk gives the picker result a real file URI that the app can read and
        // upload.
        val image = File.createTempFile("cover", ".png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = shadowOf(app.activity)
        // Answers the image picker activity the app started, as the shadow recorded it, with
        // RESULT_OK and the file URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        app.advance()
        // The upload and lock are only awaited after the sheet is closed by its backdrop.
        tapBackdrop()
        app.await { server.folders.values.any { it.name == "旅行" && !it.coverUrl.isNullOrEmpty() } }
        assertTrue(server.folders.values.single { it.name == "旅行" }.locked)
        app.await { app.shows("旅行") }
    }

    @Test
    fun aNotebookIsRenamedLockedOpenedOnlyThroughBiometricsUnlockedAndDeletedButTheDefaultIsKept() {
        home(seed = { folder(10, "我的日记", default = true); folder(11, "旅行") })
        app.await { app.shows("旅行") }
        val trip = server.folders.getValue(11L)
        // Index 0 is the default notebook's menu and index 1 the second notebook's, in grid order.
        fun more(i: Int) { app.onAllNodesWithContentDescription("更多", useUnmergedTree = true)[i].performClick(); app.advance() }
        more(1)
        app.tap("重新命名")
        typeInLastField(" 游记 ")
        app.tap("确定")
        // Reads trip directly, relying on the server updating the stored object in place; the new
        // name is trimmed as on creation.
        app.await { trip.name == "游记" && app.shows("游记") }
        more(1)
        app.tap("上锁")
        app.await { trip.locked }
        // A device with biometrics: opening the locked notebook asks for them.
        Shadow.extract<ShadowBiometricManager>(app.activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        app.onNodeWithContentDescription("已上锁", useUnmergedTree = true).performClick()
        app.advance()
        app.await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A cancelled prompt must leave the notebook locked and unopened: the flag stays true and
        // the editor never shows.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消")
        app.advance()
        assertTrue(trip.locked)
        assertFalse(app.shows("写日记"))
        app.onNodeWithContentDescription("已上锁", useUnmergedTree = true).performClick()
        app.advance()
        app.await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.await { !trip.locked }
        more(1)
        app.tap("删除")
        // The first tap opens a confirmation; its button is the last node with the same text in
        // tree order.
        app.onAllNodes(hasText("删除"), true).fetchSemanticsNodes().size.let { n -> app.onAllNodes(hasText("删除"), true)[n - 1].performClick() }
        app.advance()
        app.await { !server.folders.containsKey(11L) && !app.shows("游记") }
        // The default notebook's menu offers rename but no delete.
        more(0)
        assertTrue(app.shows("重新命名"))
        assertFalse(app.shows("删除"))
    }

    @Test
    fun aNotebookShowsItsEntriesAndTheCalendarFiltersThemByDate() {
        // The first of the current month, so both entries and the tapped days 2 and 3 fall in the
        // month the calendar opens on.
        val first = LocalDate.now().withDayOfMonth(1)
        home(seed = {
            folder(10, "我的日记", default = true)
            entry(40, "海边", "今天去了海边", first)
            entry(41, "爬山", "周末去爬山", first.plusDays(1))
        })
        app.tap("我的日记")
        app.await { app.shows("海边") && app.shows("爬山") }
        // Counts taken before filtering; the calendar adds nodes, so later checks compare against
        // these.
        val sea = count("海边")
        val hill = count("爬山")
        app.onNodeWithContentDescription("日历", useUnmergedTree = true).performClick()
        app.advance()
        app.await { app.shows("全部") }
        // A day cell is the node with the day number that has a sibling reading 全部, which keeps
        // other nodes showing the same number out.
        fun day(n: Int) { app.onNode(hasText("$n") and hasAnySibling(hasText("全部")), true).performClick(); app.advance() }
        // Day 3 has no entry, so the empty message must show.
        day(3)
        app.await { app.shows("这天还没有笔记") }
        // Day 2 holds the second entry: its title count rises while the first entry's count stays
        // the same.
        day(2)
        app.await { count("爬山") > hill }
        assertEquals(sea, count("海边"))
        assertFalse(app.shows("这天还没有笔记"))
    }

    @Test
    fun searchFindsAnEntryByAWordAndOpensIt() {
        home(seed = {
            folder(10, "我的日记", default = true)
            entry(40, "海边", "今天去了海边看日落")
            entry(41, "爬山", "周末去爬山")
        })
        app.tap("搜索")
        val n = app.onAllNodes(hasSetTextAction(), true).fetchSemanticsNodes().size
        // performTextInput appends to the empty search field rather than replacing text.
        app.onAllNodes(hasSetTextAction(), true)[n - 1].performTextInput("日落")
        app.advance(400)
        // Only the first entry's content has the word, so exactly one match.
        app.await { app.shows("已找到1项") }
        assertFalse(app.shows("爬山"))
        app.tap("海边")
        // Opening the result shows its full content and leaves the result list.
        app.await { app.shows("今天去了海边看日落") && !app.shows("已找到") }
    }

    /** Opens the archive sheet from the home grid. */
    private fun openArchive() {
        app.onNodeWithContentDescription("档案", useUnmergedTree = true).performClick()
        app.advance()
        app.await { app.shows("异地状态") }
    }

    /** Picks [option] for the distance field and closes the sheet by its backdrop, which saves it. */
    private fun chooseDistance(option: String) {
        app.tap("异地状态")
        app.tap(option)
        tapBackdrop()
    }

    /**
     * Walks values, then the distance key, in the user's archive JSON; any missing step yields
     * null, so await keeps polling.
     */
    private fun distanceOnStandIn() = server.users.getValue(me).archive?.get("values")?.jsonObject?.get("异地状态")?.jsonPrimitive?.content

    @Test
    fun theArchiveEditorSavesAChangedFieldToTheStandIn() {
        home(seed = {
            folder(10, "我的日记", default = true)
            server.users.getValue(me).archive = buildJsonObject { put("phase", "恋爱中") }
        })
        openArchive()
        chooseDistance("异地")
        app.await { distanceOnStandIn() == "异地" }
        // Reopened, the sheet closes when dragged down.
        app.await { !app.shows("异地状态") }
        openArchive()
        // Ten moves of 60 dp drag 600 dp down from the label's center, enough for the sheet to
        // close.
        app.onNodeWithText("异地状态", useUnmergedTree = true).performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, 60.dp.toPx())) }
            up()
        }
        app.await { !app.shows("异地状态") }
        // A change saved while the stand-in is down reaches it on the next visit.
        server.down = true
        openArchive()
        chooseDistance("同城")
        app.await { !app.shows("异地状态") }
        server.down = false
        openArchive()
        app.await { distanceOnStandIn() == "同城" }
        // The reopened sheet shows the value that reached the server.
        assertTrue(app.shows("同城"))
    }
}
