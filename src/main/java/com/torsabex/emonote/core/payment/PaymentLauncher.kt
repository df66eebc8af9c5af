package com.torsabex.emonote.core.payment

/**
 * 支付渠道唤起抽象。
 */
interface PaymentLauncher {
    /**
     * 拉起渠道 SDK 并返回渠道结果。
     */
    suspend fun launch(
        channel: String?,
        prepay: PrepayResult,
    ): LaunchResult
}
