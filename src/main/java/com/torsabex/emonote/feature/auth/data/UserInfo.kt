package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

/** 本人信息：`{ uid?, nickname?, phone? }`。 */
@Serializable
data class UserInfo(
    val uid: String? = null,
    val nickname: String? = null,
    val phone: String? = null,
)
