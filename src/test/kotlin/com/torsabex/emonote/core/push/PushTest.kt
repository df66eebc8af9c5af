package com.torsabex.emonote.core.push

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.app.RootPhase
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.await
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainViewModel
import com.torsabex.emonote.logIn
import com.torsabex.emonote.passConsentAndIntro
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tap
import com.vivo.push.PushClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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
        base
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(device).around(app)

    private val server get() = Backend.server
    private val selectedTab get() = ViewModelProvider(app.activity)[MainViewModel::class.java].selected.value

    /** An account with an archive logged in on the main tabs, the home intro already seen. */
    private fun atMain(): StandInServer.User {
        val user = server.addUser("13800000001", buildJsonObject { put("phase", "dating") })
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("emonote_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("home_intro_shown_${user.id}", true).commit()
        app.passConsentAndIntro()
        app.logIn("13800000001")
        app.await { ViewModelProvider(app.activity)[RootViewModel::class.java].phase.value == RootPhase.MAIN }
        app.advance(2_000)
        app.advance(100) // the frame after the transition's lock takes its touch shield away
        return user
    }

    /** Taps the main tab bar's item [index] (0 diary, 1 service, 2 profile): three small clickables in a row at the bottom. */
    private fun tab(index: Int) {
        val nodes = app.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
        val height = nodes.maxOf { it.boundsInRoot.bottom }
        val width = nodes.maxOf { it.boundsInRoot.right }
        val bar = nodes.filter { it.boundsInRoot.top > height * 0.8f && it.boundsInRoot.width < width / 4 }
            .groupBy { it.boundsInRoot.top }.values.single { it.size == 3 }.sortedBy { it.boundsInRoot.left }
        app.onNode(SemanticsMatcher("tab $index") { it.id == bar[index].id }, useUnmergedTree = true).performClick()
        app.advance(2_000)
    }

    /** Logged in, the vendor's token is registered with the server; signing out unregisters it. */
    private fun registersTheTokenAfterLoginAndUnregistersItOnSignOut(prefix: String) {
        val user = atMain()
        app.await { user.pushTokens.any { it.startsWith(prefix) } }
        tab(2)
        app.tap("设置")
        app.tap("账号与绑定")
        app.tap("退出登录")
        app.tap("退出")
        app.await { app.shows("登录/注册") }
        app.await { user.pushTokens.isEmpty() }
    }

    @Test fun huaweiPhoneRegistersItsHmsToken() = registersTheTokenAfterLoginAndUnregistersItOnSignOut("hms-")

    @Test fun honorPhoneRegistersItsHonorToken() = registersTheTokenAfterLoginAndUnregistersItOnSignOut("honor-")

    @Test fun oppoPhoneRegistersItsHeytapRegisterId() = registersTheTokenAfterLoginAndUnregistersItOnSignOut("oppo-")

    @Test fun vivoPhoneRegistersItsRegId() = registersTheTokenAfterLoginAndUnregistersItOnSignOut("vivo-")

    @Test
    fun aPhoneOfAnotherBrandRegistersNoToken() {
        val user = atMain()
        app.advance(3_000)
        assertTrue(user.pushTokens.isEmpty())
    }

    /** The user taps a notification that carries [link]: PushRouterActivity routes it and opens the app. */
    private fun tapNotification(link: String) {
        val context = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(PushRouterActivity::class.java, Intent(context, PushRouterActivity::class.java).putExtra("link", link)).create()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        app.advance(2_000)
    }

    @Test
    fun notificationTapsOpenTheServiceTabTheProfileTabAndTheEntry() {
        val user = atMain()
        server.folders[900L] = StandInServer.Folder(900L, user.id, "小本", null, false, true)
        server.entries[901L] = StandInServer.Entry(901L, user.id, 900L, null).apply { title = "周末"; content = "我们去看海了" }
        tapNotification("emonote://service/call")
        app.await { selectedTab == MainTab.SERVICE }
        tapNotification("emonote://service/reports")
        app.await { selectedTab == MainTab.PROFILE }
        tapNotification("emonote://diary/901/mirror")
        app.await { selectedTab == MainTab.DIARY && app.shows("我们去看海了") }
    }

    @Test
    fun vivoPhoneClearsTheLauncherBadgeOnResume() {
        val user = atMain()
        val client = PushClient.getInstance(RuntimeEnvironment.getApplication())
        client.push("""{"type":"report_ready"}""")
        app.advance()
        assertEquals(1, client.badgeNumber)
        val seen = user.pushSeen
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.await { client.badgeNumber == 0 && user.pushSeen > seen }
    }
}
