package com.torsabex.emonote.core.payment

import kotlinx.serialization.Serializable

/** 创建订单请求体 */
@Serializable
data class CreateOrderBody(
    val bizType: String,
    val productId: Long,
    val diaryId: Long? = null,
    val customerServiceId: Long? = null,
    val conversationSessionId: Long? = null,
)
