/*
 * Retrofit endpoints for user stats and for reading and saving the archive, where GET and POST
 * share one path.
 */
package com.torsabex.emonote.feature.profile.data

import com.torsabex.emonote.core.network.ApiEnvelope

import kotlinx.serialization.json.JsonElement

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ProfileApi {
    @GET("user/stats")
    suspend fun stats(): ApiEnvelope<UserStats>

    @GET("archive")
    suspend fun getArchive(): ApiEnvelope<ArchiveGetResponse>

    /**
     * The response payload stays an untyped JsonElement.
     */
    @POST("archive")
    suspend fun saveArchive(@Body content: ArchiveContent): ApiEnvelope<JsonElement>
}
