/*
 * Drives the diary write page from the main tabs: autosaved drafts, edits, image upload, the hint
 * and clarity meter, the safety notice, the real-name check, and deletes. It also covers writes
 * and deletes made offline and replayed on resume. Each test opens the default notebook through
 * the home intro and starts a new entry past the first-use guides. It then types into the last
 * editable field. Results are read from the screen, from Backend.server's folders and entries, and
 * from the activity-scoped DiaryWriteViewModel. On failure, a TestWatcher prints every text in the
 * semantics tree, and waitFor adds the same dump to timeout errors.
 */
package com.torsabex.emonote.feature.diary.write

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.await
import com.torsabex.emonote.enterMain
import com.torsabex.emonote.feature.diary.DiaryBlock
import com.torsabex.emonote.feature.diary.DiaryDetailViewModel
import com.torsabex.emonote.feature.diary.DiaryWriteViewModel
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Writing in a notebook (D6–D10) from the main tabs against the stand-in. */
@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp")
class DiaryWriteTest {
    val app = createAndroidComposeRule<MainActivity>()
    private val onFailure = object : TestWatcher() {
        // runCatching means a dump that throws prints its own error instead of hiding the test's
        // failure.
        override fun failed(e: Throwable, description: Description) = println("SCREEN ${description.methodName}: ${runCatching { screen() }.getOrElse { it.toString() }}")
    }
    /**
     * app is outer and onFailure inner, so the watcher reports before the compose rule tears the
     * activity down and screen() can still read the tree.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(onFailure)
    private val server get() = Backend.server

    private fun screen(): String {
        // A breadth-first walk over the unmerged semantics tree, starting at the root.
        val nodes = ArrayDeque(listOf(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        val out = mutableListOf<String>()
        while (nodes.isNotEmpty()) {
            val n = nodes.removeFirst()
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            // Editable text goes in brackets so typed content stands apart from labels, giving
            // output such as "写日记 | [今天]".
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[$it]" }
            nodes.addAll(n.children)
        }
        return out.joinToString(" | ")
    }

    private fun waitFor(what: String, condition: () -> Boolean) =
        runCatching { app.await(condition) }.getOrElse { throw AssertionError("$what; screen: ${screen()}", it) }

    /** A user with an archive on the main tabs; the home intro's button creates and opens the default notebook. */
    private fun openDefaultNotebook(phone: String): StandInServer.User {
        val user = app.enterMain(phone)
        waitFor("the home intro") { app.shows("立即体验") }
        // A tap while the login's transition still plays is lost: the user taps again.
        repeat(2) {
            if (app.shows("立即体验")) app.tap("立即体验")
            // A timeout after a lost tap is expected here; it leads to the second attempt instead
            // of failing.
            runCatching { app.await { app.shows("写日记") } }
        }
        // Both must hold: the write button shows and the server has a folder owned by this user.
        waitFor("the default notebook opened") { app.shows("写日记") && server.folders.values.any { it.owner == user.id } }
        return user
    }

    /** The new-entry card, past the write page's first-use guides. */
    private fun newEntry() {
        app.tap("写日记")
        // Gives the page and its first guide three seconds to appear.
        app.advance(3_000)
        for (guide in listOf("开始", "请点击先写标题和正文", "请点击这里开启魔镜")) {
            // A guide is tapped only if it shows, so the loop works with or without guides; the
            // one-second advance lets the next guide appear.
            if (app.onAllNodesWithText(guide, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) app.tap(guide)
            app.advance(1_000)
        }
    }

    private fun type(text: String) {
        // The last editable field is the body. Successive calls continue the same text, as the
        // first test's combined content shows.
        app.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput(text)
        app.advance(1_000)
    }

    /**
     * The back control's label is a single angle-quote character.
     */
    private fun back() = app.tap("‹")

    /** Taps the notebook's card showing [text]; a tap while the reloaded cards settle is lost: the user taps again. */
    private fun openEntry(text: String) {
        repeat(2) {
            // If the back control already shows, the entry page is open, so no further tap is
            // made.
            if (app.shows("‹")) return
            app.advance(2_000)
            app.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
            app.advance(2_000)
        }
        waitFor("the entry opened") { app.shows("‹") }
    }

    /**
     * Returns the first entry that is not deleted and whose content contains the text; it is null
     * until a draft has reached the server.
     */
    private fun entryOnServer(text: String) = server.entries.values.firstOrNull { !it.deleted && it.content.contains(text) }

    /**
     * Looked up on each access, so it follows the current activity instance.
     */
    private val writeVm get() = ViewModelProvider(app.activity)[DiaryWriteViewModel::class.java]

    @Test
    fun aNewEntryAutosavesDraftsAndShowsInTheNotebookAfterBack() {
        val user = openDefaultNotebook("13800000031")
        newEntry()
        type("今天和他吵架了")
        // The draft is saved while still on the page, before leaving it.
        waitFor("the draft autosaved") { entryOnServer("今天和他吵架了") != null }
        type("，我很难过")
        waitFor("the next draft autosaved") { entryOnServer("我很难过") != null }
        back()
        waitFor("the entry in the notebook") { app.shows("今天和他吵架了，我很难过") }
        val e = entryOnServer("我很难过")!!
        // The entry belongs to the user's single folder, the default notebook.
        assertEquals(server.folders.values.single { it.owner == user.id }.id, e.folderId)
        // Both autosaves updated one entry instead of creating a second.
        assertEquals(1, server.entries.size)
    }

    @Test
    fun anEntryWrittenOfflineKeepsATempIdAndIsReplayedLater() {
        openDefaultNotebook("13800000032")
        server.down = true
        newEntry()
        type("断网时写下的话")
        back()
        waitFor("the offline entry in the notebook") { app.shows("断网时写下的话") }
        assertTrue(server.entries.isEmpty())
        // A negative id marks an entry that is held locally and not yet numbered by the server.
        assertTrue(ViewModelProvider(app.activity)[DiaryDetailViewModel::class.java].entries.value.single().id < 0)
        server.down = false
        // Stopping and resuming the activity runs the app's resume handling, which replays the
        // queued write.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the offline entry replayed") { entryOnServer("断网时写下的话") != null }
        assertEquals(1, server.entries.size)
    }

    @Test
    fun reopeningAnEntryEditsIt() {
        openDefaultNotebook("13800000033")
        newEntry()
        type("今天和他吵架了")
        waitFor("the draft autosaved") { entryOnServer("今天和他吵架了") != null }
        // The id is kept to prove the later edit lands on this same entry.
        val id = entryOnServer("今天和他吵架了")!!.id
        back()
        waitFor("the entry in the notebook") { app.shows("今天和他吵架了") }
        openEntry("今天和他吵架了")
        type("，后来和好了")
        back()
        waitFor("the edit saved on the same entry") { server.entries[id]!!.content == "今天和他吵架了，后来和好了" }
        assertEquals(1, server.entries.size)
    }

    @Test
    fun anImageFromThePickerIsUploadedAndShowsInTheEntry() {
        openDefaultNotebook("13800000034")
        newEntry()
        type("今天的晚霞")
        val file = File(app.activity.cacheDir, "sky.png")
        // The bitmap is 40×30 pixels, so the image's expected ratio is 40/30 = 4/3.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.tap("图片")
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        // Answers the picker as if the user chose the file: RESULT_OK with the file's Uri as data.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.advance()
        waitFor("the image uploaded into the entry") {
            // An image block gets a key only once its upload has finished.
            writeVm.ui.value.blocks.any { it is DiaryBlock.Image && it.key != null }
        }
        val image = writeVm.ui.value.blocks.filterIsInstance<DiaryBlock.Image>().single()
        // 4/3 ≈ 1.333, and width over height must match it within 0.01.
        assertEquals(4f / 3f, image.ratio!!, 0.01f)
        waitFor("the image in the entry's rich body on the stand-in") { entryOnServer("今天的晚霞")?.contentRich?.contains(image.key!!) == true }
        // The picture's block (4:3, full width) stands between the text before it and the empty text after it.
        waitFor("the picture laid out in the entry") {
            val (above, below) = app.onAllNodes(hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().takeLast(2).map { it.boundsInRoot }
            // The gap must be at least the height of a full-width 4:3 block; for example, a width
            // of 360 px needs a gap of at least 270 px.
            below.top - above.bottom >= above.width * 0.75f
        }
    }

    /** The clarity meter's percent, as the mirror button shows it. */
    private fun clarity() = writeVm.ui.value.clarityPercent.also { assertTrue(app.shows("$it%")) }

    @Test
    fun theGreyHintAndClarityFollowWhatIsTyped() {
        openDefaultNotebook("13800000035")
        newEntry()
        type("今天和妈妈吵架了")
        waitFor("the first hint") { app.shows("这件事和谁有关？") }
        val first = clarity()
        type("，他总是不回复我，我觉得很难过，心里很委屈，不知道该怎么办才好，明明说好了要一起去看电影的")
        waitFor("the next hint") { app.shows("你心里最希望发生什么？") }
        assertFalse(app.shows("这件事和谁有关？"))
        // Clarity must be above zero after the first sentence and must rise after the longer text.
        assertTrue("clarity $first then ${clarity()}", clarity() > first && first > 0)
    }

    @Test
    fun aBlockedTextShowsTheSafetyNoticeAndItsPopup() {
        openDefaultNotebook("13800000036")
        newEntry()
        type("最近压力很大，晚上总是睡不着，有时候想到自杀，和家人的关系也很紧张，他们每次都说是我的错，我觉得没有人理解我")
        waitFor("the safety popup") { app.shows("我们很在意你") && app.shows("希望24热线") }
        app.tap("我知道了")
        assertFalse(app.shows("我们很在意你"))
        // After the popup is dismissed, a notice stays on the page.
        assertTrue(app.shows("这篇日记里有让我们担心的内容"))
        // Dismissing the popup records the acknowledgement on the server's entry.
        waitFor("the popup acknowledged on the stand-in") { entryOnServer("想到自杀")!!.safetyAcked }
    }

    @Test
    fun theRealNameModalRefusesAnEmptyNameAndAMalformedIdAndAcceptsAValidOne() {
        val user = openDefaultNotebook("13800000038")
        newEntry()
        type("我还在上初中，今天和同桌吵架了，他总是不回复我的消息，我觉得很难过也很委屈，不知道该怎么办才好，真希望他能理解我")
        waitFor("the age check") { app.shows("年龄权限确认") }
        val fields = app.onAllNodes(hasSetTextAction(), useUnmergedTree = true)
        // The modal's two fields are the last two editable nodes: the name at n - 2 and the ID at
        // n - 1.
        val n = fields.fetchSemanticsNodes().size
        // The agreement is ticked first, so each refusal below comes from the fields alone.
        app.tap("我已阅读并同意")
        // An ID with no name is refused.
        fields[n - 1].performTextInput("110101199003071233")
        app.advance()
        app.tap("立即确认")
        assertTrue(app.shows("年龄权限确认"))
        fields[n - 2].performTextInput("张三")
        // The same ID minus its last character is refused even with a name filled in.
        fields[n - 1].performTextReplacement("11010119900307123")
        app.advance()
        app.tap("立即确认")
        assertTrue(app.shows("年龄权限确认"))
        // The refusals leave the server's verified flag unset.
        assertFalse(user.verified)
        fields[n - 1].performTextReplacement("110101199003071233")
        app.advance()
        app.tap("立即确认")
        waitFor("verified") { app.shows("认证已完成") }
        assertTrue(user.verified)
        app.tap("我知道了")
        assertFalse(app.shows("认证已完成"))
    }

    @Test
    fun deletingAnEntryRemovesItThereAndOnTheStandIn() {
        openDefaultNotebook("13800000037")
        newEntry()
        type("要删掉的一篇")
        // The page deletes through the notebook once it holds the entry's id (before that, by token alone).
        waitFor("the draft autosaved") { entryOnServer("要删掉的一篇") != null && writeVm.ui.value.diaryId != null }
        val id = entryOnServer("要删掉的一篇")!!.id
        app.tap("删除")
        // The first tap opens a confirmation that has its own delete button, and the last matching
        // node is that confirm.
        app.onAllNodesWithText("删除", useUnmergedTree = true).onLast().performClick()
        app.advance()
        waitFor("the entry deleted on the stand-in") { server.entries[id]!!.deleted }
        waitFor("the entry gone from the notebook") { app.shows("这个文件夹还没有日记") }
    }

    @Test
    fun anEntryDeletedWhileTheStandInIsDownIsDeletedThereWhenItIsBack() {
        openDefaultNotebook("13800000039")
        newEntry()
        type("断网时删掉的一篇")
        waitFor("the draft autosaved") { entryOnServer("断网时删掉的一篇") != null }
        val id = entryOnServer("断网时删掉的一篇")!!.id
        back()
        waitFor("the entry in the notebook") { app.shows("断网时删掉的一篇") }
        server.down = true
        openEntry("断网时删掉的一篇")
        app.tap("删除")
        app.onAllNodesWithText("删除", useUnmergedTree = true).onLast().performClick()
        app.advance()
        waitFor("the entry gone from the notebook") { app.shows("这个文件夹还没有日记") }
        // The server still holds the entry because the delete is queued while it is down.
        assertFalse(server.entries[id]!!.deleted)
        server.down = false
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Resuming the activity replays the queued delete.
        waitFor("the pending delete replayed") { server.entries[id]!!.deleted }
    }
}
