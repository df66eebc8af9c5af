/*
 * Registers the two notification channels used by push: a high-importance one for service
 * reminders and a default-importance one for campaigns.
 */
package com.torsabex.emonote.core.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** 推送通知渠道。Android 8+ 必须先建 Channel，否则系统不展示通知。 */
object PushNotifications {
    const val CHANNEL_EVENT = "emonote_event"      // 服务提醒
    const val CHANNEL_CAMPAIGN = "emonote_campaign"

    fun ensureChannels(context: Context) {
        // Returns without doing anything if the NotificationManager service is missing.
        // Re-creating a channel with an existing id does not duplicate it, so this can run on
        // every bootstrap.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_EVENT, "服务提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "顾问就绪、报告生成完成、服务状态变化"
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_CAMPAIGN, "活动通知", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "活动与产品动态"
            },
        )
    }
}
