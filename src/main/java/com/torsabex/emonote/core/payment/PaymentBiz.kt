/*
 * Holds the string values for business kinds and for the two app payment channels.
 */
package com.torsabex.emonote.core.payment

/** biz 与支付渠道取值常量 */
object PaymentBiz {
    const val MIRROR_BUNDLE = "mirror_bundle"
    const val ONE_ON_ONE = "one_on_one"
    const val ONE_ON_ONE_EXTEND = "one_on_one_extend"

    const val CHANNEL_WECHAT = "wechat_app"
    const val CHANNEL_ALIPAY = "alipay_app"
}
