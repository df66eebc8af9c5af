/*
 * Serializable login response: only token is required, missing fields default to null, and userId
 * is decoded with FlexibleLongSerializer.
 */
package com.torsabex.emonote.feature.auth.data

import com.torsabex.emonote.core.network.FlexibleLongSerializer
import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(
    val token: String,
    val refreshToken: String? = null,
    val isNew: Boolean? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    val userId: Long? = null,
    val nickname: String? = null,
)
