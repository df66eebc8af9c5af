/*
 * Declares Retrofit suspend endpoints for minor-protection settings, with each reply wrapped in
 * ApiEnvelope. Enable and disable send the password in a MinorPasswordBody and return the
 * resulting status. All three emergency-contact calls return a contact list, including add and
 * delete.
 */
package com.torsabex.emonote.core.identity

import com.torsabex.emonote.core.network.ApiEnvelope
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface MinorProtectionApi {
    @GET("app/minor-protection/status")
    suspend fun status(): ApiEnvelope<MinorProtectionStatus>

    @POST("app/minor-protection/enable")
    suspend fun enable(@Body body: MinorPasswordBody): ApiEnvelope<MinorProtectionStatus>

    @POST("app/minor-protection/disable")
    suspend fun disable(@Body body: MinorPasswordBody): ApiEnvelope<MinorProtectionStatus>

    @GET("app/minor-protection/emergency-contacts")
    suspend fun contacts(): ApiEnvelope<List<EmergencyContact>>

    @POST("app/minor-protection/emergency-contacts")
    suspend fun addContact(@Body body: EmergencyContactBody): ApiEnvelope<List<EmergencyContact>>

    /**
     * The id argument fills the {id} segment of the path.
     */
    @DELETE("app/minor-protection/emergency-contacts/{id}")
    suspend fun deleteContact(@Path("id") id: Long): ApiEnvelope<List<EmergencyContact>>
}
