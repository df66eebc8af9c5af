/*
 * Holds the decoded reply to an Apple sign-in as a kotlinx-serializable value.
 */
package com.torsabex.emonote.feature.auth.data

import com.torsabex.emonote.core.network.FlexibleLongSerializer
import kotlinx.serialization.Serializable

/**
 * Only token is required; the other fields default to null, so replies without those keys still
 * decode.
 */
@Serializable
data class AppleLoginResult(
    val token: String,
    val refreshToken: String? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    val userId: Long? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    val isNew: Boolean? = null,
    val appleId: String? = null
)
