/*
 * Starts an Alipay app payment from a prepay result: it checks the channel and orderStr, runs the
 * blocking payV2 on the IO dispatcher against the current foreground activity, and maps
 * resultStatus to a LaunchResult.
 */
package com.torsabex.emonote.core.payment

import android.util.Log
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlipayLauncher : PaymentLauncher {
    override suspend fun launch(channel: String?, prepay: PrepayResult): LaunchResult {
        // Any channel other than exactly "alipay_app", including null, fails before the SDK is
        // touched.
        if (channel != "alipay_app") return LaunchResult.Failed("不支持的支付渠道: $channel")
        val orderStr = prepay.params["orderStr"]
        if (orderStr.isNullOrEmpty()) {
            Log.e("AlipayLauncher", "支付宝 orderStr 为空，后端未返回渠道参数")
            return LaunchResult.Failed("支付宝参数缺失")
        }
        val activity = PaymentActivityHolder.current
            ?: return LaunchResult.Failed("无前台页面，无法拉起支付宝")
        // payV2 会阻塞，放到 IO 线程执行
        val result = withContext(Dispatchers.IO) { PayTask(activity).payV2(orderStr, true) }
        val status = result["resultStatus"]
        Log.d("AlipayLauncher", "payV2 resultStatus=$status memo=${result["memo"]}")
        // Statuses 9000, 8000 and 6004 all count as Launched; any other status falls back to a
        // non-blank memo, else for example "支付失败(4000)".
        return when (status) {
            "9000" -> LaunchResult.Launched
            "8000", "6004" -> LaunchResult.Launched // 处理中/网络超时
            "6001" -> LaunchResult.Cancelled
            else -> LaunchResult.Failed(result["memo"]?.takeIf { it.isNotBlank() } ?: "支付失败($status)")
        }
    }
}
