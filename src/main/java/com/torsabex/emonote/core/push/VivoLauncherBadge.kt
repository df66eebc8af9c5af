package com.torsabex.emonote.core.push

import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * vivo 桌面角标：经 vivo launcher 的角标广播把本应用的未读数置 0。非 vivo 桌面无人接收，等于空操作。
 */
@Singleton
class VivoLauncherBadge @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun clear() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        context.sendBroadcast(
            Intent(ACTION_BADGE).apply {
                putExtra("packageName", context.packageName)
                putExtra("className", launch?.component?.className)
                putExtra("notificationNum", 0)
            },
        )
    }

    private companion object {
        const val ACTION_BADGE = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM"
    }
}
