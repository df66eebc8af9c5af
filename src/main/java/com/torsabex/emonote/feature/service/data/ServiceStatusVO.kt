/*
 * Holds one serializable status record, with phase and timestamps kept as raw strings, second
 * counts as integers, and readiness flags as booleans.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so kotlinx.serialization leaves a property null
 * when its key is absent rather than failing to decode.
 */
@Serializable
data class ServiceStatusVO(
    val phase: String? = null,
    val serviceStartedAt: String? = null,
    val serviceDeadline: String? = null,
    val serverTime: String? = null,
    val remainingSeconds: Int? = null,
    val durationSeconds: Int? = null,
    val bufferUsed: Boolean? = null,
    val agentReady: Boolean? = null,
    val hasUnusedPaidService: Boolean? = null,
    val reserveRemainingSeconds: Int? = null,
    val bufferRemainingSeconds: Int? = null,
    val elapsedSeconds: Int? = null,
    val advisorName: String? = null,
    val advisorAvatarUrl: String? = null
)
