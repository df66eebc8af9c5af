package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

/** Apple 登录校验请求 body：`{ identityToken, fullName?, email? }`。 */
@Serializable
data class AppleVerifyRequest(
    val identityToken: String,
    val fullName: String? = null,
    val email: String? = null,
)
