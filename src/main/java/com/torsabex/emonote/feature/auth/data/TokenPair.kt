package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

/**
 * token 对（access + refresh），refresh 可缺省。
 */
@Serializable
data class TokenPair(
    val token: String,
    val refreshToken: String? = null,
)
