package com.torsabex.emonote.core.payment

import kotlinx.serialization.Serializable

/** 订单摘要 */
@Serializable
data class AppOrder(
    val orderNo: String? = null,
    val orderId: Long? = null,
    val status: String? = null,
)
