package com.torsabex.emonote.core.push

import com.torsabex.emonote.core.network.ApiEnvelope
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 推送基础设施 API：注册/注销 push token、标记推送消息已查看。
 * 返回类型统一为 [ApiEnvelope]。
 */
interface PushApiService {

    /** 注册/刷新 push token。 */
    @POST("push/register-token")
    suspend fun registerToken(@Body body: PushRegisterBody): ApiEnvelope<JsonObject>

    /** 注销 push token。 */
    @POST("push/unregister-token")
    suspend fun unregisterToken(@Body body: PushUnregisterBody): ApiEnvelope<JsonObject>

    /** 标记推送消息已查看。 */
    @POST("push/seen")
    suspend fun seen(): ApiEnvelope<JsonObject>
}
