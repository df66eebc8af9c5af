/*
 * Checks the invite popup from the main tabs: it shows the user's invite code, saves a poster PNG
 * through MediaStore and offers the poster through the system share chooser. Both the saved and
 * the shared poster are decoded with ZXing, and each QR text must equal an invite link built from
 * BuildConfig.BASE_URL and the code. The saved bytes are caught by registering an output stream
 * with the shadow content resolver. The shared file is read back from the cache directory under
 * invite_posters.
 */
package com.torsabex.emonote.feature.invite

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.torsabex.emonote.BuildConfig
import com.torsabex.emonote.EmoNoteTestRunner
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.atMain
import com.torsabex.emonote.await
import com.torsabex.emonote.shows
import com.torsabex.emonote.tap
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(EmoNoteTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp") // a phone's screen
class InviteTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** The QR code that [poster] carries. */
    private fun qr(poster: Bitmap): String {
        // Reads every pixel as an ARGB int in row order, with the stride equal to the width.
        val px = IntArray(poster.width * poster.height).also { poster.getPixels(it, 0, poster.width, 0, 0, poster.width, poster.height) }
        // Restricts decoding to QR codes and allows the slower, more thorough search.
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
        // decode throws when no code is found, which fails the test.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(poster.width, poster.height, px))), hints).text
    }

    @Test
    fun theInvitePopupShowsMyCodeSavesThePosterToTheAlbumAndOffersTheShareSheet() {
        val user = app.atMain()
        app.await { app.shows("邀请好友一起写真相笔记") }
        app.tap("邀请好友一起写真相笔记")
        app.await { app.shows("我的邀请码：${user.inviteCode}") }
        assertTrue(app.shows("获得1次魔镜功能"))
        // A base that ends in "/api/" loses both the trailing slash and "/api" before "/" and the
        // code are appended.
        val link = BuildConfig.BASE_URL.removeSuffix("/").removeSuffix("/api") + "/" + user.inviteCode

        // Save: a PNG in Pictures/EmoNote through MediaStore, with the invite link as its QR code.
        val resolver = app.activity.contentResolver
        // Resetting the insert id counter fixes the Uri of the app's insert in advance, so the
        // stream registered for id 1 receives the PNG the app writes.
        shadowOf(resolver).setNextDatabaseIdForInserts(0)
        val png = ByteArrayOutputStream()
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)
        app.tap("保存图片")
        app.await { app.shows("已保存到相册") }
        // The last insert on the resolver is the poster the app just saved.
        val values = shadowOf(resolver).insertStatements.last().contentValues
        assertEquals("Pictures/EmoNote", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals(link, qr(BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())))

        // Share: the system's chooser over a send of the poster through the app's FileProvider.
        app.tap("分享")
        // (The app asked for the notification permission when it started: that request is passed over.)
        var chooser: Intent? = null
        app.await {
            // Drains the recorded activity starts until a chooser appears, skipping others such as
            // the permission request; await repeats this until one is found.
            chooser = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the SEND intent as EXTRA_INTENT, read through the deprecated typed
        // getter.
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared Uri must come from the app's FileProvider authority.
        assertEquals("com.torsabex.emonote.fileprovider", shared.authority)
        // The Uri's last path segment is taken as the poster's file name under
        // cacheDir/invite_posters, and that file's QR must match the link as well.
        assertEquals(link, qr(File(app.activity.cacheDir, "invite_posters/" + shared.lastPathSegment).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }))
    }
}
