/*
 * API failures as one sealed exception type, so callers can branch on it exhaustively with when.
 */
package com.torsabex.emonote.core.network

import java.io.IOException

/** [apiCall] / [apiCallUnit] 抛出的错误；Business 的 message 会直接展示给用户。 */
sealed class ApiError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    object Unauthorized : ApiError("未登录或登录已过期")
    class Http(val status: Int) : ApiError("HTTP $status")
    class Transport(cause: IOException) : ApiError(cause.message, cause)
    class Business(val code: Int, message: String) : ApiError(message)
    object Empty : ApiError("响应数据为空")
}
