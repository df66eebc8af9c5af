/*
 * Checks push on each listed phone brand: a vendor token is registered with the server after login
 * and removed on sign-out, and other brands register none. It also checks that notification links
 * route to tabs and to an entry, and that the vendor badge clears when the activity resumes. A
 * TestRule keyed on the test method's name rewrites Build.MANUFACTURER and Build.BRAND. The
 * RuleChain runs that rule outside the compose rule, so the fields are set before MainActivity
 * launches. The four brand tests share one helper and differ only in the token prefix they expect.
 */
package com.torsabex.emonote.core.push

import android.content.Intent
import android.os.Build
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.atMain
import com.torsabex.emonote.await
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainViewModel
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tab
import com.torsabex.emonote.tap
import com.vivo.push.PushClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp") // a phone's screen
class PushTest {
    val app = createAndroidComposeRule<MainActivity>()

    /** Each test runs on a phone of the brand that its name begins with, set before the app starts. */
    private val device = TestRule { base, description ->
        val brand = listOf("huawei", "honor", "oppo", "vivo").firstOrNull { description.methodName.startsWith(it) } ?: "google"
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", brand.uppercase())
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        // The statement is returned unchanged: the fields are written when the rule is applied,
        // before the inner rule starts the activity, and they are not restored afterwards.
        base
    }

    /**
     * device is outermost, so the app's push setup at launch already sees the rewritten brand.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(device).around(app)

    private val server get() = Backend.server
    /**
     * Reads the selected main tab from the activity-scoped MainViewModel; notification tests use
     * it to see where a link led.
     */
    private val selectedTab get() = ViewModelProvider(app.activity)[MainViewModel::class.java].selected.value

    /** Logged in, the vendor's token is registered with the server; signing out unregisters it. */
    private fun registersTheTokenAfterLoginAndUnregistersItOnSignOut(prefix: String) {
        val user = app.atMain()
        // Registration happens some time after reaching the main tabs, so this waits; the prefix
        // tells which vendor's token was stored.
        app.await { user.pushTokens.any { it.startsWith(prefix) } }
        // Signs out through the profile tab, settings, account page and the confirm dialog.
        app.tab(2)
        app.tap("设置")
        app.tap("账号与绑定")
        app.tap("退出登录")
        app.tap("退出")
        app.await { app.shows("登录/注册") }
        // The token list is checked only once the login screen is back, and sign-out must leave it
        // empty.
        app.await { user.pushTokens.isEmpty() }
    }

    @Test fun huaweiPhoneRegistersItsHmsToken() = registersTheTokenAfterLoginAndUnregistersItOnSignOut("hms-")

    @Test fun honorPhoneRegistersItsHonorToken() = registersTheTokenAfterLoginAndUnregistersItOnSignOut("honor-")

    @Test fun oppoPhoneRegistersItsHeytapRegisterId() = registersTheTokenAfterLoginAndUnregistersItOnSignOut("oppo-")

    @Test fun vivoPhoneRegistersItsRegId() = registersTheTokenAfterLoginAndUnregistersItOnSignOut("vivo-")

    @Test
    fun aPhoneOfAnotherBrandRegistersNoToken() {
        val user = app.atMain()
        // Three seconds is the time given for any registration to have happened.
        app.advance(3_000)
        assertTrue(user.pushTokens.isEmpty())
    }

    /** The user taps a notification that carries [link]: PushRouterActivity routes it and opens the app. */
    private fun tapNotification(link: String) {
        val context = RuntimeEnvironment.getApplication()
        // Only create() is driven: the router is expected to start MainActivity itself, which the
        // application shadow records as the next started activity.
        Robolectric.buildActivity(PushRouterActivity::class.java, Intent(context, PushRouterActivity::class.java).putExtra("link", link)).create()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        // Gives the running app time to act on the routed link before the caller checks the tab.
        app.advance(2_000)
    }

    @Test
    fun notificationTapsOpenTheServiceTabTheProfileTabAndTheEntry() {
        val user = app.atMain()
        // The notebook and entry go straight onto the server so that the entry id 901 in the third
        // link resolves.
        server.folders[900L] = StandInServer.Folder(900L, user.id, "小本", null, false, true)
        server.entries[901L] = StandInServer.Entry(901L, user.id, 900L, null).apply { title = "周末"; content = "我们去看海了" }
        // Each link leads to a different place: "service/call" to SERVICE, "service/reports" to
        // PROFILE, and the entry link to DIARY with its content shown.
        tapNotification("emonote://service/call")
        app.await { selectedTab == MainTab.SERVICE }
        tapNotification("emonote://service/reports")
        app.await { selectedTab == MainTab.PROFILE }
        tapNotification("emonote://diary/901/mirror")
        app.await { selectedTab == MainTab.DIARY && app.shows("我们去看海了") }
    }

    @Test
    fun vivoPhoneClearsTheLauncherBadgeOnResume() {
        val user = app.atMain()
        val client = PushClient.getInstance(RuntimeEnvironment.getApplication())
        // Delivers a report_ready payload through the vendor client, which must raise the launcher
        // badge to 1.
        client.push("""{"type":"report_ready"}""")
        app.advance()
        assertEquals(1, client.badgeNumber)
        // Snapshot of the server's seen counter, so the resume below can be shown to raise it.
        val seen = user.pushSeen
        // Dropping to STARTED and back to RESUMED makes the activity pause and resume, which runs
        // the app's resume handling.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.await { client.badgeNumber == 0 && user.pushSeen > seen }
    }
}
