/*
 * Implements PaymentLauncher with no SDK call; every launch ignores channel and prepay and returns
 * one fixed Failed result.
 */
package com.torsabex.emonote.core.payment

/**
 * Stub 启动器：不接入任何支付 SDK，始终返回 [LaunchResult.Failed]。
 */
class StubPaymentLauncher : PaymentLauncher {
    override suspend fun launch(channel: String?, prepay: PrepayResult): LaunchResult {
        return LaunchResult.Failed("微信/支付宝 SDK 暂未接入")
    }
}
