package com.torsabex.emonote.core.network

import kotlinx.serialization.Serializable

/** 签名 URL 响应；expire 可缺省。 */
@Serializable
data class SignResp(val url: String, val expire: Int? = null)
