package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

/** 发送短信请求 body：`{ phone, scene }`。 */
@Serializable
data class SendSmsRequest(
    val phone: String,
    /** 默认为 'register' */
    val scene: String = "register",
)
