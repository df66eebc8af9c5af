/*
 * Holds a decoded login response; only token is required, and every other field falls back to null
 * when the payload omits it.
 */
package com.torsabex.emonote.feature.auth.data

import com.torsabex.emonote.core.network.FlexibleLongSerializer
import kotlinx.serialization.Serializable

/**
 * userId is decoded through FlexibleLongSerializer rather than the default Long handling.
 */
@Serializable
data class WxLoginResult(
    val token: String,
    val refreshToken: String? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    val userId: Long? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    val openid: String? = null,
    val isNew: Boolean? = null,
)
