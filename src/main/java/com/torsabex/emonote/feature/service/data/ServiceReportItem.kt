/*
 * Serializable record of one service report entry; every field defaults to null, so missing keys
 * decode without error.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

@Serializable
data class ServiceReportItem(
    val sessionId: Long? = null,
    val advisorId: Long? = null,
    val advisorName: String? = null,
    val diaryId: Long? = null,
    val createdAt: String? = null,
    val status: String? = null,
    val actionGuide: String? = null
)
