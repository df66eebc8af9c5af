/*
 * Retrofit call that fetches today's music for a scene, wrapped in the shared API envelope.
 */
package com.torsabex.emonote.feature.common

import com.torsabex.emonote.core.network.ApiEnvelope

import retrofit2.http.GET
import retrofit2.http.Query

interface MusicApi {
    @GET("app/music/today")
    suspend fun today(@Query("scene") scene: String): ApiEnvelope<BgmTodayVO>
}
