/*
 * Provides OPPO's Heytap push. isAvailable initialises the SDK and asks whether the device
 * supports it. requestToken initialises again, registers with the app key and secret, and waits
 * for the SDK callback. Whichever of onRegister, onError or a thrown exception comes first decides
 * the single onToken result, and later ones are ignored. No flag records a prior init, so
 * requestToken does not depend on isAvailable having run.
 */
package com.torsabex.emonote.core.push.vendor

import android.content.Context
import android.util.Log
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.torsabex.emonote.core.push.PushChannel
import com.torsabex.emonote.core.push.PushChannelProvider
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

/**
 * OPPO / ColorOS Heytap Push。异步注册:[ICallBackResultService.onRegister] 回 registerId。
 * 本 provider 等首次回调（成功返 regId、失败返 null）。
 */
@Singleton
class OppoPushChannelProvider @Inject constructor() : PushChannelProvider {

    override val channel: PushChannel = PushChannel.OPPO

    override fun isAvailable(context: Context): Boolean {
        if ("YOUR_OPPO_APP_KEY".isEmpty() || "YOUR_OPPO_APP_SECRET".isEmpty()) return false
        return try {
            HeytapPushManager.init(context.applicationContext, false)
            HeytapPushManager.isSupportPush(context.applicationContext)
        } catch (t: Throwable) {
            Log.i(TAG, "OPPO 推送不可用: ${t.javaClass.simpleName}")
            false
        }
    }

    override fun requestToken(context: Context, onToken: (String?) -> Unit) {
        // onRegister / onError / 异常任一先到即 CAS 投递,保证 onToken 至多被调用一次。
        val delivered = AtomicBoolean(false)
        // Worked case: onError arrives first, flips delivered to true and sends null. A later
        // onRegister(0, id) then fails compareAndSet, so id is dropped.
        fun deliverOnce(value: String?) {
            if (delivered.compareAndSet(false, true)) onToken(value)
        }
        try {
            HeytapPushManager.init(context.applicationContext, false)
            HeytapPushManager.register(
                context.applicationContext,
                "YOUR_OPPO_APP_KEY",
                "YOUR_OPPO_APP_SECRET",
                object : ICallBackResultService {
                    override fun onRegister(code: Int, registerId: String?, packageName: String?, miniPackageName: String?) {
                        // Success needs both code 0 and a non-empty registerId. Code 0 with a
                        // blank id is treated as a failure and delivers null.
                        if (code == CODE_SUCCESS && !registerId.isNullOrEmpty()) deliverOnce(registerId)
                        else { Log.w(TAG, "OPPO 注册失败 code=$code"); deliverOnce(null) }
                    }
                    // The unregister, push-status, notification-status and push-time callbacks are
                    // not used by this provider and do nothing.
                    override fun onUnRegister(code: Int, packageName: String?, miniPackageName: String?) = Unit
                    override fun onError(code: Int, message: String?, packageName: String?, miniPackageName: String?) {
                        Log.w(TAG, "OPPO 推送出错 code=$code msg=$message"); deliverOnce(null)
                    }
                    override fun onGetPushStatus(code: Int, status: Int) = Unit
                    override fun onGetNotificationStatus(code: Int, status: Int) = Unit
                    override fun onSetPushTime(code: Int, s: String?) = Unit
                },
            )
        } catch (t: Throwable) {
            // This handles a throw from init or register itself. If a callback had already
            // delivered a result, this null is discarded.
            Log.w(TAG, "OPPO 注册异常", t); deliverOnce(null)
        }
    }

    private companion object {
        const val CODE_SUCCESS = 0   // 注册成功码
        const val TAG = "OppoPush"
    }
}
