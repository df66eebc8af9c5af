/*
 * Closed set of outcomes for starting a payment; only Failed carries a reason.
 */
package com.torsabex.emonote.core.payment

sealed interface LaunchResult {
    object Launched : LaunchResult   // 已拉起支付
    object Cancelled : LaunchResult  // 用户取消
    data class Failed(val reason: String) : LaunchResult  // 拉起失败
}
