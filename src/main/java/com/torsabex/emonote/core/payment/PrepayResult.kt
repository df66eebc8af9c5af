package com.torsabex.emonote.core.payment

import kotlinx.serialization.Serializable

/**
 * 预支付统一结果。
 *
 * - [channel]：渠道标识（如 "alipay_app" | "wechat_app"）
 * - [txnNo]：内部交易号
 * - [params]：拉起 SDK 所需的不透明参数集合，值按宽松字符串解析
 *     - wechat_app: key=partnerid/prepayid/noncestr/timestamp/package/sign
 */
@Serializable
data class PrepayResult(
    val channel: String? = null,
    val txnNo: String? = null,
    val params: Map<String, @Serializable(with = LenientStringSerializer::class) String> = emptyMap(),
)
