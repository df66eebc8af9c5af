/*
 * Serializable RTC connection details; all fields default to null, and reconnectWindowSeconds is
 * kept as text.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

@Serializable
data class RtcTokenVO(
    val token: String? = null,
    val roomName: String? = null,
    val identity: String? = null,
    val url: String? = null,
    val reconnectWindowSeconds: String? = null
)
