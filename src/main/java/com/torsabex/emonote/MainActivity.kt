/*
 * Hosts the Compose root screen inside the app theme and closes the activity when that screen asks
 * to exit. Transparent edge-to-edge system bars are set up before super.onCreate. On the first
 * resume of each activity instance, it asks for the notification permission and bootstraps push.
 * Every resume then syncs the push token and clears the badge. onStart and onStop report to
 * CallOverlayService whether the app is visible.
 */
package com.torsabex.emonote

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import com.torsabex.emonote.app.RootScreen
import com.torsabex.emonote.core.push.PushManager
import com.torsabex.emonote.designsystem.EmoNoteTheme
import com.torsabex.emonote.feature.service.CallOverlayService
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var pushManager: PushManager
    /**
     * A plain instance field that is not saved in the Bundle, so a recreated activity (for example
     * after rotation) runs the bootstrap again on its first resume.
     */
    private var hasBootstrapped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // 自动识别系统深浅色，自动处理状态栏/导航条颜色 + 图标深浅色
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                lightScrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.auto(
                lightScrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
        )
        super.onCreate(savedInstanceState)
        setContent {
            EmoNoteTheme {
                // The root screen ends the app by calling finish on this activity.
                RootScreen(onExit = ::finish)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Permission request and bootstrap run once per instance; later resumes skip straight to
        // the token sync.
        if (!hasBootstrapped) {
            hasBootstrapped = true
            requestNotificationPermissionIfNeeded()
            pushManager.bootstrap()
        }
        // Runs on every resume, including the first, where it comes right after bootstrap.
        pushManager.syncToken()
        // 每次回到 App 时清除角标
        pushManager.clearBadge()
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart and cleared in onStop, so the flag is true only between those two
        // callbacks.
        CallOverlayService.setAppVisible(true)
    }

    override fun onStop() {
        CallOverlayService.setAppVisible(false)
        super.onStop()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices do
     * nothing here; the request is tagged with PushManager's request code.
     */
    fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PushManager.NOTIFICATION_PERMISSION_REQUEST_CODE,
                )
            }
        }
    }
}
