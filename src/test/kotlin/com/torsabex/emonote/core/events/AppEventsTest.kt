package com.torsabex.emonote.core.events

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.await
import com.torsabex.emonote.feature.diary.DiaryHomeViewModel
import com.torsabex.emonote.logIn
import com.torsabex.emonote.passConsentAndIntro
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp") // a phone's screen
class AppEventsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun aNotebookAddedOnTheServerReachesTheOpenHomeGridThroughTheSocket() {
        val server = Backend.server
        val user = server.addUser("13800000001", buildJsonObject { put("phase", "dating") })
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("emonote_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("home_intro_shown_${user.id}", true).commit()
        app.passConsentAndIntro()
        app.logIn("13800000001")
        app.await { ViewModelProvider(app.activity)[DiaryHomeViewModel::class.java].ui.value.loadedOnce }
        server.folders[900L] = StandInServer.Folder(900L, user.id, "旅行手账", null, false, false)
        app.advance(3_000)
        assertFalse(app.shows("旅行手账"))
        // The socket opens shortly after login: the frame is sent until it arrives.
        app.await { server.invalidate(user.id, "diary"); app.advance(500); app.shows("旅行手账") }
    }
}
