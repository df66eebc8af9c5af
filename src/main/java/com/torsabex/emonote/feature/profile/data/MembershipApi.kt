/*
 * Retrofit GET endpoint returning membership status wrapped in an ApiEnvelope.
 */
package com.torsabex.emonote.feature.profile.data

import com.torsabex.emonote.core.network.ApiEnvelope

import retrofit2.http.GET

/** 会员状态查询接口 */
interface MembershipApi {
    @GET("app/membership/status")
    suspend fun status(): ApiEnvelope<MembershipStatus>
}
