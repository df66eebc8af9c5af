/*
 * Singleton that fronts IdentityApi, passing each request through apiCall so callers get the
 * payload type rather than the envelope.
 */
package com.torsabex.emonote.core.identity

import com.torsabex.emonote.core.network.apiCall
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class IdentityRepository @Inject constructor(private val api: IdentityApi) {
    /**
     * Packs the two arguments into IdentityVerifyRequest in constructor order.
     */
    suspend fun verify(realName: String, idNumber: String): IdentityVerifyResult = apiCall {
        api.verify(IdentityVerifyRequest(realName, idNumber))
    }

    suspend fun status(): IdentityStatus = apiCall { api.status() }
}
