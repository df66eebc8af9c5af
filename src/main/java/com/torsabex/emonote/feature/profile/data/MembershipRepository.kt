/*
 * Singleton repository that serves membership status through the injected MembershipApi.
 */
package com.torsabex.emonote.feature.profile.data

import com.torsabex.emonote.core.network.apiCall

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MembershipRepository @Inject constructor(private val api: MembershipApi) {
    /**
     * apiCall takes the envelope-returning request and yields a plain MembershipStatus.
     */
    suspend fun status(): MembershipStatus = apiCall { api.status() }
}
