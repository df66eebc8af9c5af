package com.torsabex.emonote.core.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 注册 push token 的请求体（device_type=android + 厂商通道）。 */
@Serializable
data class PushRegisterBody(
    val token: String,
    @SerialName("device_type") val deviceType: String,
    val channel: String,
)

/** 注销 push token 的请求体。 */
@Serializable
data class PushUnregisterBody(val token: String)
