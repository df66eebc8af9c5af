/*
 * Routes each launch by channel string: "alipay_app" goes to the Alipay launcher, "wechat_app" to
 * the WeChat launcher, and any other value, null included, returns Failed naming that channel.
 */
package com.torsabex.emonote.core.payment

import android.content.Context

/**
 * 真实多渠道启动器，按渠道分发到 [AlipayLauncher] / [WechatPayLauncher]。
 * 其他渠道直接返回 [LaunchResult.Failed]。
 */
class RealPaymentLauncher(context: Context) : PaymentLauncher {
    private val alipay = AlipayLauncher()
    private val wechat = WechatPayLauncher(context)

    override suspend fun launch(channel: String?, prepay: PrepayResult): LaunchResult = when (channel) {
        "alipay_app" -> alipay.launch(channel, prepay)
        "wechat_app" -> wechat.launch(channel, prepay)
        else -> LaunchResult.Failed("不支持的支付渠道: $channel")
    }
}
