/*
 * Declares the Retrofit identity endpoints; each call suspends and returns its payload wrapped in
 * an ApiEnvelope.
 */
package com.torsabex.emonote.core.identity

import com.torsabex.emonote.core.network.ApiEnvelope
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface IdentityApi {
    /**
     * With no leading slash, Retrofit resolves this path against the base URL.
     */
    @POST("app/identity/verify")
    suspend fun verify(@Body body: IdentityVerifyRequest): ApiEnvelope<IdentityVerifyResult>

    @GET("app/identity/status")
    suspend fun status(): ApiEnvelope<IdentityStatus>
}
