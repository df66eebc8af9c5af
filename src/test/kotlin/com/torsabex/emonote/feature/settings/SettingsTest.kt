/*
 * Covers the settings panel, reached from the profile tab after logging in: phone binding, account
 * deletion, minor protection, identity verification, emergency contacts and rating. openSettings
 * lets a test change the user on the server before the profile reads it, and tapS scrolls each row
 * into view before tapping. Results are checked on screen and in the server's user record; for
 * deletion they are also checked through the RootViewModel's phase.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.app.RootPhase
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.await
import com.torsabex.emonote.core.identity.IdentityStatusStoreProvider
import com.torsabex.emonote.dumpOnFailure
import com.torsabex.emonote.onMainTabs
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.tab
import com.torsabex.emonote.tap
import com.torsabex.emonote.typeIn
import com.torsabex.emonote.waitFor
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SettingsTest {
    /**
     * Wrapped by the chain below, so the rule from dumpOnFailure runs inside the activity's
     * lifetime.
     */
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: org.junit.rules.RuleChain = org.junit.rules.RuleChain.outerRule(app).around(app.dumpOnFailure())

    /**
     * Looked up on each read, so it follows the current activity.
     */
    private val root get() = ViewModelProvider(app.activity)[RootViewModel::class.java]

    /** Logged in on the main tabs, then profile → settings. */
    private fun openSettings(edit: (StandInServer.User) -> Unit = {}): StandInServer.User {
        val me = app.onMainTabs()
        // A first start opens the new notebook on the diary tab. Waiting until it shows, as a user sees it, puts
        // its back handlers before the settings' own; the newest handler takes a back press.
        app.waitFor("the first notebook open") { app.shows("写日记") }
        // Applied after login and before the profile tab opens, so settings read the edited user.
        edit(me)
        app.tab(2)
        app.await { app.shows("设置") }
        app.tap("设置")
        return me
    }

    /** Taps [text] after scrolling it into view (the settings panel scrolls). */
    private fun tapS(text: String, substring: Boolean = false) {
        // Advances the clock after the click, so the panel's response is on screen before the next
        // step.
        app.onNodeWithText(text, substring, useUnmergedTree = true).performScrollTo().performClick()
        app.advance()
    }

    @Test
    fun anUnboundPhoneIsBoundBySmsCodeAndAWrongCodeIsRefused() {
        val me = openSettings { it.phone = null }
        app.tap("账号与绑定")
        // With the phone set to null, the account row reads as unbound.
        app.await { app.shows("手机号  未绑定") }
        app.tap("手机号  未绑定")
        app.typeIn(0, "13900000009")
        app.tap("获取验证码")
        app.await { Backend.server.smsCode("13900000009") != null }
        // A wrong code: binding is refused with an error.
        app.typeIn(1, "000000")
        app.tap("绑定")
        app.await { app.shows("验证码错误") }
        // Clears the code field; otherwise the right code typed next would follow the wrong one.
        app.onAllNodes(hasSetTextAction(), useUnmergedTree = true)[1].performTextClearance()
        app.typeIn(1, Backend.server.smsCode("13900000009")!!)
        app.tap("绑定")
        // The bound number shows masked, keeping its first three and last four digits.
        app.await { app.shows("手机号  139****0009") }
        assertEquals("13900000009", me.phone)
    }

    @Test
    fun deletionNeedsThePhraseShowsARefusalAndSignsOutWhenDone() {
        val me = openSettings()
        app.tap("账号与绑定")
        app.await { app.shows("手机号  138****0001") }
        app.onNodeWithText("注销账户", useUnmergedTree = true).performClick()
        repeat(15) { app.advance(100) } // the sheet's window attaches before its field asks for focus
        // Only part of the phrase is typed, so the confirm tap deletes nothing.
        app.typeIn(0, "注销")
        app.tap("确认注销")
        assertFalse(me.deleted)
        // Appended to the first part, the field now holds the whole phrase 注销账户.
        app.typeIn(0, "账户")
        // The server refuses only the next deletion. The user stays on the main phase, and the tap
        // after the refusal succeeds.
        Backend.server.refuseNextDeletion = true
        app.tap("确认注销")
        app.await { app.shows("暂不能注销") }
        assertFalse(me.deleted)
        assertEquals(RootPhase.MAIN, root.phase.value)
        app.tap("确认注销")
        // Deletion signs out, so the root phase returns to LOGIN.
        app.await { root.phase.value == RootPhase.LOGIN }
        assertTrue(me.deleted)
    }

    @Test
    fun minorProtectionNeedsThePasswordTwiceGatesTheServiceTabAndItsPasswordOpensIt() {
        val me = openSettings()
        app.await { app.shows("未成年人保护  未开启") }
        tapS("未成年人保护  未开启")
        tapS("开启未成年人保护")
        app.typeIn(0, "1234")
        app.await { app.shows("请再次输入密码") }
        // A second entry that differs from the first is refused. The password is then entered
        // twice more.
        app.typeIn(0, "5678")
        app.await { app.shows("两次输入的密码不一致") }
        app.typeIn(0, "1234")
        app.typeIn(0, "1234")
        app.tap("确认开启")
        app.await { me.minorState == "ENABLED_BY_PASSWORD" && app.shows("未成年人保护  已开启") && !app.shows("确认开启") }
        // A system back press, sent through the activity's dispatcher.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.waitFor("settings closed by the back press") { !app.shows("账号与绑定") }
        // Gives the identity refresh time before the service tab opens.
        app.advance(2_000)
        app.tab(1)
        // The service tab's gate follows the app's identity store, refreshed from the network after the change.
        val identity = EntryPointAccessors.fromApplication(app.activity, IdentityStatusStoreProvider::class.java).identityStatusStore()
        app.await { app.shows("开始破局") && identity.restricted }
        app.advance() // the tab takes the store's change at its next frame
        app.tap("开始破局")
        app.await { app.shows("输入密码关闭未成年人保护") }
        // The same password turns protection off on the server and lifts the store's restriction.
        app.typeIn(0, "1234")
        app.await { me.minorState == "NOT_ENABLED" && !app.shows("输入密码关闭未成年人保护") && !identity.restricted }
        app.advance()
        app.tap("开始破局")
        // With protection off, the button no longer asks for a password.
        assertFalse(app.shows("输入密码关闭未成年人保护"))
    }

    @Test
    fun verifyingIdentityWithAMinorsIdNumberTurnsProtectionOnBySystem() {
        // The pending state shows as system protection until identity is verified.
        val me = openSettings { it.minorState = "PENDING_VERIFICATION" }
        app.await { app.shows("未成年人保护  系统保护中") }
        // Matched by prefix, since the row's status text differs by state.
        tapS("未成年人保护  ", substring = true)
        tapS("进行验核成年身份")
        app.await { app.shows("年龄权限确认") }
        app.typeIn(0, "王小明")
        // Per the test's name, a minor's ID number, so verification turns system protection on
        // rather than lifting it.
        app.typeIn(1, "110101201501010011")
        app.tap("我已阅读并同意")
        app.tap("立即确认")
        app.await { me.minorState == "SYSTEM_PROTECTED" }
        // Under system protection, the page then offers an appeal.
        app.await { app.shows("联系官方申诉") }
    }

    @Test
    @Config(qualifiers = "w320dp-h852dp") // wider, Robolectric lays a Dialog with a text field out without end (robolectric#8460)
    fun anEmergencyContactNeedsANameAndShowsMasked() {
        openSettings()
        tapS("紧急联系人")
        tapS("添加联系人")
        // An empty form is refused with a prompt for the name.
        app.tap("添加")
        assertTrue(app.shows("请输入联系人姓名"))
        app.typeIn(0, "张三")
        app.typeIn(1, "13900000002")
        app.tap("添加")
        // The saved contact shows masked: the name's first character with one asterisk, and the
        // phone's first three and last four digits.
        app.await { app.shows("张*") && app.shows("139****0002") }
    }

    @Test
    fun rateOpensTheMarket() {
        openSettings()
        app.tap("给Emonote评分")
        val intent = shadowOf(app.activity.application).nextStartedActivity
        // The rating intent opens the market page for the app's own package name.
        assertEquals("market://details?id=${app.activity.packageName}", intent.data.toString())
    }
}
