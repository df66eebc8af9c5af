/*
 * Provides vivo push. Availability is the client's support flag. A token request runs the manifest
 * check, initialises with the privacy statement accepted, turns push on, and asks for the regId
 * only when the state is 0. Each failure step logs and reports null through onToken.
 */
package com.torsabex.emonote.core.push.vendor

import android.content.Context
import android.util.Log
import com.torsabex.emonote.core.push.PushChannel
import com.torsabex.emonote.core.push.PushChannelProvider
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import javax.inject.Inject
import javax.inject.Singleton

/**
 * vivo Push。回调异步：turnOnPush → （state 0 成功）→ getRegId。
 */
@Singleton
class VivoPushChannelProvider @Inject constructor() : PushChannelProvider {

    override val channel: PushChannel = PushChannel.VIVO

    override fun isAvailable(context: Context): Boolean = try {
        PushClient.getInstance(context.applicationContext).isSupport
    } catch (t: Throwable) {
        Log.i(TAG, "vivo 推送不可用: ${t.javaClass.simpleName}")
        false
    }

    override fun requestToken(context: Context, onToken: (String?) -> Unit) {
        val app = context.applicationContext
        // Declared outside the try so that the callbacks below can use it. It is assigned on the
        // only path that continues past the catch.
        val client: PushClient
        try {
            client = PushClient.getInstance(app)
            // checkManifest sits inside the try, so a manifest problem ends the request with null
            // instead of escaping to the caller.
            client.checkManifest()
            // 初始化时同意隐私声明。
            client.initialize(PushConfig.Builder().agreePrivacyStatement(true).build())
        } catch (t: Throwable) { Log.w(TAG, "vivo 初始化失败", t); onToken(null); return }
        // turnOnPush 成功（state 0）后再 getRegId。
        client.turnOnPush { state ->
            if (state != STATE_SUCCESS) {
                // return@turnOnPush leaves only the lambda, so a non-zero state ends the request
                // with null and never calls getRegId.
                Log.w(TAG, "vivo turnOnPush 失败 state=$state"); onToken(null); return@turnOnPush
            }
            client.getRegId(object : IPushQueryActionListener {
                // The regId is passed through unchecked, so on success onToken may still receive
                // null or an empty string.
                override fun onSuccess(regId: String?) = onToken(regId)
                override fun onFail(errorCode: Int?) {
                    Log.w(TAG, "取 vivo regId 失败 code=$errorCode"); onToken(null)
                }
            })
        }
    }

    private companion object {
        const val STATE_SUCCESS = 0   // turnOnPush 成功态
        const val TAG = "VivoPush"
    }
}
