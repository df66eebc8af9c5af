package com.torsabex.emonote.feature.profile.data

import com.torsabex.emonote.core.network.ApiEnvelope

import kotlinx.serialization.json.JsonElement

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** 代理（合伙人）申请接口 */
interface AgentApi {
    /** 当前用户已提交的申请；未申请时 data 为 null。 */
    @GET("agent/status")
    suspend fun status(): ApiEnvelope<AgentApplication?>

    /**
     * The reply's data is left untyped; the repository discards it through apiCallUnit.
     */
    @POST("agent/apply")
    suspend fun submit(@Body body: AgentSubmitBody): ApiEnvelope<JsonElement>
}
