/*
 * Serializable payload that carries just one required refreshToken string.
 */
package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    val refreshToken: String,
)
