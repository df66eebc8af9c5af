package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

/** 绑定手机号结果：`{ phone? }`。 */
@Serializable
data class BindPhoneResult(
    val phone: String? = null,
)
