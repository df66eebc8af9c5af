package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

/** 绑定手机号请求 body：`{ code }`。 */
@Serializable
data class BindPhoneRequest(
    val code: String,
)
