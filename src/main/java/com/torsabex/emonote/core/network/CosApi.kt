package com.torsabex.emonote.core.network

import retrofit2.http.GET
import retrofit2.http.Query

/** 对象存储签名：把文件 key 换成带时效的签名 URL。 */
interface CosApi {
    @GET("cos/sign")
    suspend fun sign(@Query("key") key: String): ApiEnvelope<SignResp>
}
