/*
 * Exposes Honor push as a PushChannelProvider. The Honor SDK is initialised lazily once per
 * instance, then used to check device support and to fetch a token through its asynchronous
 * callback. isAvailable and requestToken both call ensureInit first, so either can be called
 * first. Every failure, whether thrown or reported by the SDK, is logged, and for token requests
 * it ends in onToken(null).
 */
package com.torsabex.emonote.core.push.vendor

import android.content.Context
import android.util.Log
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import com.torsabex.emonote.core.push.PushChannel
import com.torsabex.emonote.core.push.PushChannelProvider
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class HonorPushChannelProvider @Inject constructor() : PushChannelProvider {
    override val channel: PushChannel = PushChannel.HONOR

    /**
     * Volatile so that the unlocked fast-path read in ensureInit sees a write made by another
     * thread.
     */
    @Volatile private var initialized = false

    /**
     * Any throw, including one from init, is treated as "Honor push unsupported".
     */
    override fun isAvailable(context: Context): Boolean = try {
        ensureInit(context)
        HonorPushClient.getInstance().checkSupportHonorPush(context)
    } catch (t: Throwable) { Log.i(TAG, "荣耀推送不可用: ${t.javaClass.simpleName}"); false }

    override fun requestToken(context: Context, onToken: (String?) -> Unit) {
        try {
            ensureInit(context)
            HonorPushClient.getInstance().getPushToken(object : HonorPushCallback<String> {
                override fun onSuccess(token: String?) = onToken(token)
                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    Log.w(TAG, "取荣耀 token 失败 code=$errorCode msg=$errorMessage"); onToken(null)
                }
            })
        } catch (t: Throwable) { Log.w(TAG, "取荣耀 token 异常", t); onToken(null) }
    }

    private fun ensureInit(context: Context) {
        // Double-checked locking. The first check skips the lock once init is done. The second
        // check, under the lock, stops two threads that both saw false from initialising twice.
        if (initialized) return
        synchronized(this) {
            if (!initialized) {
                HonorPushClient.getInstance().init(context.applicationContext, false)
                // The flag is set only after init returns, so a throwing init leaves it false and
                // the next call retries.
                initialized = true
            }
        }
    }

    private companion object { const val TAG = "HonorPush" }
}
