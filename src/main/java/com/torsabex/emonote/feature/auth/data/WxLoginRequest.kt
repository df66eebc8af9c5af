/*
 * Serializable login request carrying a required code, with optional phone and invite code
 * defaulting to null.
 */
package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class WxLoginRequest(
    val code: String,
    val phone: String? = null,
    val inviteCode: String? = null,
)
