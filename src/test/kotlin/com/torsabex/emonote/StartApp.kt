package com.torsabex.emonote

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MainActivity under Robolectric, the host of this phone app,
 * against the backend stand-in; brings it to resumed, prints the texts on the screen and saves a
 * screenshot to target/start.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The screens animate without end, so the clock moves only when told.
        app.mainClock.autoAdvance = false
        // Three seconds lets the first screen settle before its texts are read.
        app.mainClock.advanceTimeBy(3_000)
        println("[start] ${app.activity.lifecycle.currentState}; backend at ${BuildConfig.BASE_URL}")
        // Prints every text on screen, walking the unmerged tree breadth-first.
        app.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            val nodes = ArrayDeque(listOf(root))
            while (nodes.isNotEmpty()) {
                val node = nodes.removeFirst()
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("[screen] $it") }
                nodes.addAll(node.children)
            }
        }
        // The intro draws with RuntimeShader, which only a hardware renderer supports.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val view = app.activity.window.decorView
        // Sized to the decor view, so the shot covers the whole window.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var copied = false
        // The callback is posted to the main looper, which does not run by itself under
        // Robolectric.
        PixelCopy.request(app.activity.window, shot, { copied = true }, Handler(Looper.getMainLooper()))
        // Idles the looper until the callback has run; without it, copied never turns true.
        while (!copied) shadowOf(Looper.getMainLooper()).idle()
        // The path is relative to the working directory; PNG is lossless, so the quality value has
        // no effect.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screenshot: target/start.png")
    }
}
