/*
 * Retrofit interface for the invite endpoints, with paths resolved against the Retrofit base URL.
 * Each suspend call returns an ApiEnvelope wrapper, and InviteRepository turns it into the plain
 * payload.
 */
package com.torsabex.emonote.feature.invite.data

import com.torsabex.emonote.core.network.ApiEnvelope
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** 邀请模块网络接口。 */
interface InviteApi {
    @GET("invite/my-code")
    suspend fun myCode(): ApiEnvelope<MyInviteCode>

    @GET("invite/status")
    suspend fun status(): ApiEnvelope<InviteStatus>

    /**
     * The body is sent as BindInviteBody, and the reply payload is left as an untyped JsonObject.
     */
    @POST("invite/bind")
    suspend fun bind(@Body body: BindInviteBody): ApiEnvelope<JsonObject>

    @GET("invite/invited-users")
    suspend fun invitedUsers(): ApiEnvelope<List<InvitedUser>>

    // 新用户专享权益
    @GET("invite/new-customer-privilege")
    suspend fun newCustomerPrivilege(): ApiEnvelope<NewCustomerPrivilege>
}
