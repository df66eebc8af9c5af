package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

/**
 * 注册请求 body：
 * `{ phone, code, inviteCode? }`。
 */
@Serializable
data class SmsRegisterRequest(
    val phone: String,
    val code: String,
    val inviteCode: String? = null,
)
