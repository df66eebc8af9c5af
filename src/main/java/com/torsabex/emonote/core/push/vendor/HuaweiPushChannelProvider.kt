/*
 * Provides Huawei HMS as a push channel. Availability comes from the HMS Core status check.
 * requestToken fetches the token once on a background coroutine and hands it to onToken. onToken
 * therefore runs on an IO worker thread, not on the caller's thread. An empty or failed result is
 * reported as null.
 */
package com.torsabex.emonote.core.push.vendor

import android.content.Context
import android.util.Log
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import com.torsabex.emonote.core.push.PushChannel
import com.torsabex.emonote.core.push.PushChannelProvider
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 华为 HMS Core Push。
 *
 * 取 token 可能抛错或返空；失败/不可用→回 null。token 也可由
 * [com.torsabex.emonote.core.push.vendor.EmoHmsMessageService.onNewToken]
 * 异步刷新，此处取一次。
 */
@Singleton
class HuaweiPushChannelProvider @Inject constructor() : PushChannelProvider {

    override val channel: PushChannel = PushChannel.HMS

    override fun isAvailable(context: Context): Boolean {
        if ("YOUR_HUAWEI_APP_ID".isEmpty()) return false
        return try {
            // Any status other than CONNECTION_SUCCESS counts as unavailable, and so does any
            // thrown error.
            HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(context) == CONNECTION_SUCCESS
        } catch (t: Throwable) {
            Log.i(TAG, "HMS 不可用: ${t.javaClass.simpleName}")
            false
        }
    }

    /**
     * With SupervisorJob, one failed token request does not cancel the scope for later requests.
     * The scope lives as long as this singleton and nothing here cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun requestToken(context: Context, onToken: (String?) -> Unit) {
        // getToken 放到 IO 线程执行。
        scope.launch {
            val token = try {
                HmsInstanceId.getInstance(context)
                    .getToken("YOUR_HUAWEI_APP_ID", HCM_SCOPE)
            } catch (t: Throwable) {
                Log.w(TAG, "取华为 token 失败", t)
                null
            }
            // Null and empty are handled the same way. For example, getToken returning "" and
            // getToken throwing both end in onToken(null).
            if (!token.isNullOrEmpty()) {
                onToken(token)
            } else {
                // token 未返时,随后由 EmoHmsMessageService.onNewToken 异步上报。
                Log.i(TAG, "华为 token 暂未就绪,等待 onNewToken")
                // Null is still delivered so that the caller's callback completes, even when the
                // real token arrives later through the service.
                onToken(null)
            }
        }
    }

    private companion object {
        const val HCM_SCOPE = "HCM"
        // ConnectionResult.SUCCESS 的值。
        const val CONNECTION_SUCCESS = 0
        const val TAG = "HuaweiPush"
    }
}
