/*
 * Checks that a notebook added on the server after the diary home has loaded reaches the open home
 * grid only after a "diary" invalidation is sent for the user. The test logs in with the home
 * intro marked seen and waits for DiaryHomeViewModel's first load. It then puts a folder straight
 * into Backend.server and checks that advancing the clock alone does not show it.
 */
package com.torsabex.emonote.core.events

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.torsabex.emonote.Backend
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.advance
import com.torsabex.emonote.await
import com.torsabex.emonote.enterMain
import com.torsabex.emonote.feature.diary.DiaryHomeViewModel
import com.torsabex.emonote.shows
import com.torsabex.emonote.standin.StandInServer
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
        val user = app.enterMain(homeIntroSeen = true)
        // The folder is added only after this first load, so its later appearance cannot come from
        // the initial fetch.
        app.await { ViewModelProvider(app.activity)[DiaryHomeViewModel::class.java].ui.value.loadedOnce }
        server.folders[900L] = StandInServer.Folder(900L, user.id, "旅行手账", null, false, false)
        app.advance(3_000)
        // Three seconds of clock with no invalidation leave the grid without the new name.
        assertFalse(app.shows("旅行手账"))
        // The socket opens shortly after login: the frame is sent until it arrives.
        app.await { server.invalidate(user.id, "diary"); app.advance(500); app.shows("旅行手账") }
    }
}
