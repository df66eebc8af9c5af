/*
 * Declares the Retrofit suspend endpoints for the conversation service, each returning its payload
 * inside an ApiEnvelope. openSession yields a ConversationSession whose id is then passed as the
 * sid path segment to the session, call, report and review endpoints. Call endpoints sit under a
 * session, so rtcToken and hangup need both that sid and a call id.
 */
package com.torsabex.emonote.feature.service.data

import com.torsabex.emonote.core.network.ApiEnvelope
import kotlinx.serialization.json.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CsApi {
    @POST("conversation/sessions/open")
    suspend fun openSession(@Body body: OpenSessionBody): ApiEnvelope<ConversationSession>

    @GET("conversation/sessions/{sid}")
    suspend fun sessionDetail(@Path("sid") sid: Long): ApiEnvelope<ConversationSession>

    /**
     * onlineOnly defaults to true at the call site, so a bare advisors() call still sends
     * onlineOnly=true and asks only for online advisors.
     */
    @GET("conversation/advisors")
    suspend fun advisors(@Query("onlineOnly") onlineOnly: Boolean = true): ApiEnvelope<List<AdvisorVO>>

    @GET("conversation/sessions/entry-status")
    suspend fun serviceEntryStatus(): ApiEnvelope<ServiceEntryStatusVO>

    @GET("conversation/sessions/{sid}/service-status")
    suspend fun serviceStatus(@Path("sid") sid: Long): ApiEnvelope<ServiceStatusVO>

    @POST("conversation/sessions/{sid}/calls")
    suspend fun createCall(@Path("sid") sid: Long): ApiEnvelope<CallSessionVO>

    @GET("conversation/sessions/{sid}/calls/current")
    suspend fun currentCall(@Path("sid") sid: Long): ApiEnvelope<CallSessionVO>

    @GET("conversation/sessions/{sid}/calls/{cid}/rtc-token")
    suspend fun rtcToken(@Path("sid") sid: Long, @Path("cid") cid: Long): ApiEnvelope<RtcTokenVO>

    /**
     * The response body stays an untyped JsonElement.
     */
    @POST("conversation/sessions/{sid}/calls/{cid}/hangup")
    suspend fun hangup(@Path("sid") sid: Long, @Path("cid") cid: Long): ApiEnvelope<JsonElement>

    @GET("conversation/sessions/{sid}/service-report")
    suspend fun serviceReport(@Path("sid") sid: Long): ApiEnvelope<ServiceReportVO>

    @POST("conversation/sessions/{sid}/review")
    suspend fun submitReview(@Path("sid") sid: Long, @Body body: ReviewSubmitBody): ApiEnvelope<ReviewSubmitResultVO>

    /**
     * Callers that omit paging get page 1 with 50 reviews; both values are always sent as query
     * parameters.
     */
    @GET("conversation/advisors/{id}/reviews")
    suspend fun advisorReviews(
        @Path("id") advisorId: Long, @Query("page") page: Int = 1, @Query("size") size: Int = 50
    ): ApiEnvelope<ReviewPageVO>

    @GET("conversation/service-reports")
    suspend fun serviceReports(): ApiEnvelope<List<ServiceReportItem>>
}
