/*
 * The Honor SDK calls this Hilt-injected service when it refreshes a token. Each non-empty token
 * is forwarded to PushManager under the HONOR channel, and null or empty tokens are ignored.
 */
package com.torsabex.emonote.core.push.vendor

import android.util.Log
import com.hihonor.push.sdk.HonorMessageService
import com.torsabex.emonote.core.push.PushChannel
import com.torsabex.emonote.core.push.PushManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class EmoHonorMessageService : Hilt_EmoHonorMessageService() {
    @Inject lateinit var pushManager: PushManager
    override fun onNewToken(token: String?) {
        if (token.isNullOrEmpty()) return
        Log.i(TAG, "收到荣耀 token 刷新")
        pushManager.didRegister(token, PushChannel.HONOR)
    }

    private companion object { const val TAG = "HonorPush" }
}
