/*
 * Serializable request body for PaymentApi.pay; idempotencyKey and clientPayload default to null
 * when omitted.
 */
package com.torsabex.emonote.core.payment

import kotlinx.serialization.Serializable

@Serializable
data class PayBody(
    val orderNo: String,
    val channel: String,
    val idempotencyKey: String? = null,
    val clientPayload: String? = null,
    val platform: String,
)
