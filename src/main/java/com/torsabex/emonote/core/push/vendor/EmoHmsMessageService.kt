/*
 * HMS calls this Hilt-injected service when it issues or refreshes a push token. Each non-empty
 * token goes to PushManager under the HMS channel. A failure to get a token is only logged and
 * reported nowhere else.
 */
package com.torsabex.emonote.core.push.vendor

import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.torsabex.emonote.core.push.PushChannel
import com.torsabex.emonote.core.push.PushManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * 华为 HMS Push 消息服务。token 刷新由系统回调,上报给 [PushManager]。
 */
@AndroidEntryPoint
class EmoHmsMessageService : Hilt_EmoHmsMessageService() {

    @Inject lateinit var pushManager: PushManager

    override fun onNewToken(token: String?) {
        // A null or empty token is dropped here and never reaches PushManager.
        if (token.isNullOrEmpty()) return
        Log.i(TAG, "收到华为 token 刷新")
        pushManager.didRegister(token, PushChannel.HMS)
    }

    override fun onTokenError(e: Exception) {
        Log.w(TAG, "华为 token 获取失败", e)
    }

    private companion object {
        const val TAG = "HuaweiPush"
    }
}
