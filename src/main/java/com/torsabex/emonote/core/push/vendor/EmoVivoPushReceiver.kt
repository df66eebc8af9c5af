/*
 * Forwards each non-empty vivo regId from the SDK callback to PushManager under the VIVO channel.
 * PushManager is looked up fresh on every callback from the singleton component through
 * PushEntryPoint, and any failure in the lookup or in reporting is logged and swallowed.
 */
package com.torsabex.emonote.core.push.vendor

import android.content.Context
import android.util.Log
import com.torsabex.emonote.core.push.PushChannel
import com.torsabex.emonote.core.push.PushManager
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * vivo Push 消息回调接收者（[OpenClientPushMessageReceiver] 子类）。
 * 不使用 @Inject，而是在方法内经 [EntryPointAccessors] 拿 [PushManager]。
 *
 * SDK 经本回调回传 regId。
 */
class EmoVivoPushReceiver : OpenClientPushMessageReceiver() {

    override fun onReceiveRegId(context: Context?, regId: String?) {
        // Without a context there is no application to resolve the entry point from, so the
        // callback returns without reporting.
        if (regId.isNullOrEmpty() || context == null) return
        Log.i(TAG, "收到 vivo regId")
        try {
            val entryPoint = EntryPointAccessors.fromApplication(
                context.applicationContext,
                PushEntryPoint::class.java,
            )
            entryPoint.pushManager().didRegister(regId, PushChannel.VIVO)
        } catch (t: Throwable) {
            Log.w(TAG, "上报 vivo regId 失败", t)
        }
    }

    /** 经此入口取 [PushManager]。 */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PushEntryPoint {
        fun pushManager(): PushManager
    }

    private companion object {
        const val TAG = "VivoPush"
    }
}
