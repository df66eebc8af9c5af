package com.torsabex.emonote

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.torsabex.emonote.app.RootPhase
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.feature.diary.HomeIntroGate
import com.torsabex.emonote.standin.StandInServer
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/** The app driven from MainActivity, as createAndroidComposeRule<MainActivity>() gives it. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The screens animate without end, so the app's clock moves only when a test moves it: the clock of
 * Compose and the main looper's (where the view models' delays run, such as the transition lock).
 */
fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.advance(ms: Long = 1_500) {
    // Set on every call, so a test that never touched the clock still gets a stopped one.
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(ms)
    // The main looper is idled for the same span, so view-model delays fire at the same virtual
    // time as the frames.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

fun AppRule.tap(text: String) {
    // onNodeWithText needs exactly one matching node, or the click fails.
    onNodeWithText(text, useUnmergedTree = true).performClick()
    advance()
}

/** Waits (in real time, while the app's threads work) until [condition] holds. */
fun AppRule.await(condition: () -> Boolean) = waitUntil(10_000) { advance(100); condition() }

/**
 * A substring match, so a longer text that contains [text] also counts.
 */
fun AppRule.shows(text: String) = onAllNodesWithTextCount(text) > 0

private fun AppRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().size

/** A first start: agree to the privacy terms and go through the intro to the login screen. */
fun AppRule.passConsentAndIntro() {
    advance(500)
    tap("同意并继续")
    advance(2_000)
    tap("下一步")
    tap("下一步")
    tap("开始使用")
    await { shows("登录/注册") }
    advance(2_000) // past the transition's touch lock
}

/** Ticks the login screen's terms box: the clickable beside the terms text that has no text itself. */
fun AppRule.tickTerms() {
    // Matches any node that carries some text; it is used below to exclude texted nodes and their
    // parents.
    val anyText = hasText("", substring = true)
    // The box is the only clickable beside the terms label with no text in itself or below it, so
    // the label's own links never match.
    onNode(hasClickAction() and hasAnySibling(hasText("我已阅读并同意")) and !anyText and !hasAnyDescendant(anyText), useUnmergedTree = true)
        .performClick()
}

/** Logs in on the login screen by phone and the SMS code that the stand-in sent. */
fun AppRule.logIn(phone: String) {
    // Field 0 is the phone number and field 1 is the code.
    onAllNodes(hasSetTextAction(), useUnmergedTree = true)[0].performTextInput(phone)
    advance(500) // the typed number enables the send button
    tap("获取验证码")
    await { Backend.server.smsCode(phone) != null }
    onAllNodes(hasSetTextAction(), useUnmergedTree = true)[1].performTextInput(Backend.server.smsCode(phone)!!)
    advance(500)
    tickTerms()
    advance(500)
    tap("登录/注册")
    // The login counts as done once the button's text has left the screen.
    await { !shows("登录/注册") }
}

/**
 * An existing account with an archive, through consent, intro (unless [onLoginScreen]) and login to the
 * main tabs; [homeIntroSeen]: the diary home's first-run intro marked seen before.
 */
fun AppRule.enterMain(phone: String = "13800000001", homeIntroSeen: Boolean = false, onLoginScreen: Boolean = false): StandInServer.User {
    val user = Backend.server.addUser(phone, buildJsonObject { put("phase", "dating") })
    // Needs the id from addUser, and runs before login so the home reads it on its first show.
    if (homeIntroSeen) HomeIntroGate.markShown(activity, user.id)
    if (!onLoginScreen) passConsentAndIntro()
    logIn(phone)
    advance(2_000) // past the transition's touch lock
    return user
}

/**
 * ViewModelProvider on the same activity returns the instance the app itself uses.
 */
private val AppRule.phase get() = ViewModelProvider(activity)[RootViewModel::class.java].phase.value

/** The transition's touch lock ends on the looper; the frame after it takes its touch shield away. */
fun AppRule.pastTheLock() {
    advance(2_000)
    // The first step ends the lock on the looper, and this one gives the frame that drops the
    // shield.
    advance(100)
}

/** enterMain() with the home intro seen, once the main tabs show (the login answers late), past the lock. */
fun AppRule.atMain(phone: String = "13800000001", onLoginScreen: Boolean = false): StandInServer.User =
    enterMain(phone, homeIntroSeen = true, onLoginScreen).also { await { phase == RootPhase.MAIN }; pastTheLock() }

/** enterMain(), landed on the main tabs, past the diary home's first-run intro. */
fun AppRule.onMainTabs(): StandInServer.User = enterMain().also { pastHomeIntro() }

fun AppRule.pastHomeIntro() {
    await { phase == RootPhase.MAIN && shows("立即体验") }
    advance(2_000) // past the transition's touch lock
    advance(500) // a frame that drops the touch shield
    tap("立即体验")
    await { !shows("立即体验") }
}

/** Taps the tab bar's item [index] (0 diary, 1 service, 2 profile): three small clickables in a row, the lowest such, low on the screen. */
fun AppRule.tab(index: Int) {
    // The screen's size is taken from the furthest clickable, not from the window.
    val nodes = onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
    val height = nodes.maxOf { it.boundsInRoot.bottom }
    val width = nodes.maxOf { it.boundsInRoot.right }
    // Keeps nodes low and narrow: on a 393 by 852 screen, top beyond 681.6 and width under 98.25.
    val bar = nodes.filter { it.boundsInRoot.top > height * 0.8f && it.boundsInRoot.width < width / 4 }
        .groupBy { it.boundsInRoot.top }.values.filter { it.size == 3 }.maxBy { it[0].boundsInRoot.top }.sortedBy { it.boundsInRoot.left }
    // Matched by semantics id, since a tab item may have no text to find it by.
    onNode(SemanticsMatcher("tab $index") { it.id == bar[index].id }, useUnmergedTree = true).performClick()
    advance(2_000)
}

fun AppRule.typeIn(index: Int, text: String) {
    onAllNodes(hasSetTextAction(), useUnmergedTree = true)[index].performTextInput(text)
    advance()
}

/** Prints the screen's texts when a test fails (the rule runs inside the compose rule). */
fun AppRule.dumpOnFailure() = object : TestWatcher() {
    override fun failed(e: Throwable?, d: Description?) {
        // Walks every root, since a dialog or popup is a root of its own.
        onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { r ->
            val q = ArrayDeque(listOf(r))
            // A breadth-first walk over the unmerged tree.
            while (q.isNotEmpty()) {
                val n = q.removeFirst()
                // getOrElseNullable gives null for a node without text instead of throwing.
                println("[DUMP ${d?.methodName}] ${n.config.getOrElseNullable(SemanticsProperties.Text) { null }} ${n.boundsInRoot} click=${n.config.contains(SemanticsActions.OnClick)}")
                q.addAll(n.children)
            }
        }
    }
}

/** An entry that speaks to every axis at length, so that the mirror can open. */
const val ENTRY_TEXT = "今天晚上和男朋友又吵架了，起因是他总是不回我消息，我发了很多条他都没有回复。" +
    "我感到很难过也很委屈，觉得自己在这段关系里一直是付出更多的那个人。每次我想认真和他谈一谈，他就说自己太忙了，让我不要想太多。" +
    "其实我心里很害怕，担心他已经不像以前那样在乎我了。我希望他能多关心我一点，哪怕只是下班路上给我打一个电话，告诉我他今天过得怎么样。" +
    "我也在想，是不是我对他的要求太高了？为什么我们之间会变成现在这样？下次见面的时候，我想平静地告诉他我的需要，我需要被理解，也需要他的陪伴。"

/**
 * On timeout, the error carries the whole semantics tree, so a failure shows what was on screen.
 */
fun AppRule.waitFor(what: String, condition: () -> Boolean) = runCatching { await(condition) }
    .getOrElse { throw AssertionError("$what; screen:\n" + onRoot(useUnmergedTree = true).printToString(), it) }

/** Presses the clickable that holds [text], by its action. */
fun AppRule.press(text: String) {
    // The last match in tree order wins, and the click goes through the semantics action, which
    // needs no position on screen.
    onAllNodes(hasClickAction() and (hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true))), true).onLast().performSemanticsAction(SemanticsActions.OnClick)
    advance()
}

/** The clarity on the write page's buttons, in percent. */
fun AppRule.clarity() = onAllNodes(hasText("%", substring = true), true).fetchSemanticsNodes()
    .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.firstNotNullOfOrNull { Regex("^(\\d+)%$").find(it.text)?.groupValues?.get(1)?.toInt() } }
    .maxOrNull() ?: 0

/** On a new entry's write page: past its guides, types [ENTRY_TEXT] until it is saved on the stand-in and clear enough (50%). */
fun AppRule.writeClearEntry(): StandInServer.Entry {
    // Lets the write page finish coming in before the guides are looked for.
    advance(3_000)
    for (guide in listOf("开始", "请点击先写标题和正文", "请点击这里开启魔镜")) {
        // Each guide is tapped only while it shows, so the loop still works when one never
        // appears.
        if (shows(guide)) tap(guide)
        advance(1_000)
    }
    // The last text field is the entry's body.
    onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput(ENTRY_TEXT)
    advance(3_000)
    waitFor("the entry clear enough") { advance(500); clarity() >= 50 && Backend.server.entries.values.any { it.content == ENTRY_TEXT } }
    // first cannot fail here, since the wait above found the entry.
    return Backend.server.entries.values.first { it.content == ENTRY_TEXT }
}
