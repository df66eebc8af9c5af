/*
 * Exposes the customer-service endpoints of CsApi as suspend functions. Each call is wrapped in
 * apiCall, or apiCallUnit for hangup, so callers get plain results for advisor reviews and
 * listings, sessions and their status, reports, calls with RTC tokens, reviews and hangup.
 */
package com.torsabex.emonote.feature.service.data

import com.torsabex.emonote.core.network.apiCall
import com.torsabex.emonote.core.network.apiCallUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance is injected wherever the repository is needed.
 */
@Singleton
class CsRepository @Inject constructor(
    private val api: CsApi,
) {
    /**
     * Defaults to the first page of 50 reviews; a response whose list is null gives an empty list
     * instead.
     */
    suspend fun advisorReviews(advisorId: Long, page: Int = 1, size: Int = 50): List<ServiceReviewVO> =
        apiCall { api.advisorReviews(advisorId, page, size) }.list.orEmpty()
    suspend fun serviceEntryStatus(): ServiceEntryStatusVO = apiCall { api.serviceEntryStatus() }
    /**
     * Any argument left null is still passed on inside OpenSessionBody, in the same order as here.
     */
    suspend fun openSession(
        preferredCustomerServiceId: Long? = null,
        diaryId: Long? = null,
        orderMode: String? = null,
    ): ConversationSession = apiCall { api.openSession(OpenSessionBody(preferredCustomerServiceId, diaryId, orderMode)) }
    suspend fun sessionDetail(sid: Long): ConversationSession = apiCall { api.sessionDetail(sid) }
    suspend fun advisors(onlineOnly: Boolean = true): List<AdvisorVO> = apiCall { api.advisors(onlineOnly) }
    suspend fun serviceStatus(sid: Long): ServiceStatusVO = apiCall { api.serviceStatus(sid) }
    suspend fun serviceReport(sid: Long): ServiceReportVO = apiCall { api.serviceReport(sid) }
    suspend fun serviceReports(): List<ServiceReportItem> = apiCall { api.serviceReports() }

    suspend fun createCall(sid: Long): CallSessionVO = apiCall { api.createCall(sid) }

    /** Returns null when the request fails for any reason. */
    suspend fun currentCall(sid: Long): CallSessionVO? = runCatching { apiCall { api.currentCall(sid) } }.getOrNull()

    suspend fun rtcToken(sid: Long, cid: Long): RtcTokenVO = apiCall { api.rtcToken(sid, cid) }

    suspend fun submitReview(sid: Long, body: ReviewSubmitBody): ReviewSubmitResultVO = apiCall { api.submitReview(sid, body) }

    /**
     * Goes through apiCallUnit, so no response value is returned to the caller.
     */
    suspend fun hangup(sid: Long, cid: Long) {
        apiCallUnit { api.hangup(sid, cid) }
    }
}
