/*
 * Describes one call session's status, timing and mute flags as a serializable value.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any key; the times stay as
 * unparsed strings.
 */
@Serializable
data class CallSessionVO(
    val callSessionId: Long? = null,
    val callCode: String? = null,
    val callStatus: String? = null,
    val callActive: Boolean? = null,
    val connectedTime: String? = null,
    val callEndTime: String? = null,
    val durationSeconds: Int? = null,
    val agentMuted: Boolean? = null,
    val userMuted: Boolean? = null,
    val serverTime: String? = null
)
