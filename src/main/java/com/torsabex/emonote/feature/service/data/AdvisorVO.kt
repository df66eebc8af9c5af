/*
 * Models one advisor's profile and availability as a serializable value, with only advisorId
 * required.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails without advisorId; any other missing field takes its null default.
 */
@Serializable
data class AdvisorVO(
    val advisorId: Long,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val cardImageUrl: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val voiceIntroUrl: String? = null,
    val goodRateText: String? = null,
    val avgRating: String? = null,
    val servedCount: Int? = null,
    val agentStatus: String? = null,
    val available: Boolean? = null,
)
