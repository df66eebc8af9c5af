/*
 * Carries a status, a count, an estimated number of minutes and a message, each nullable and null
 * by default.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

@Serializable
data class QueueStatusVO(
    val status: String? = null,
    val aheadCount: Int? = null,
    val estimatedMinutes: Int? = null, // 预估剩余分钟
    val message: String? = null,
)
