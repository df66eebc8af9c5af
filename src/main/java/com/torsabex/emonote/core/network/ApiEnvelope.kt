package com.torsabex.emonote.core.network

import kotlinx.serialization.Serializable

/** 后端统一响应外壳：code 200 为成功，401 为未授权，其余为业务错误。 */
@Serializable
data class ApiEnvelope<T>(val code: Int, val message: String? = null, val data: T? = null)
