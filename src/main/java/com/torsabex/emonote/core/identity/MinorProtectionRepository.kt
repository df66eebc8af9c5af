/*
 * Exposes protection status and emergency-contact operations as suspend calls, each sent through
 * apiCall around one MinorProtectionApi request.
 */
package com.torsabex.emonote.core.identity

import com.torsabex.emonote.core.network.apiCall
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MinorProtectionRepository @Inject constructor(
    private val api: MinorProtectionApi,
) {
    suspend fun status(): MinorProtectionStatus =
        apiCall { api.status() }

    /**
     * Wraps the password in MinorPasswordBody and returns the status that the API answers with.
     */
    suspend fun enable(password: String): MinorProtectionStatus =
        apiCall { api.enable(MinorPasswordBody(password)) }

    suspend fun disable(password: String): MinorProtectionStatus =
        apiCall { api.disable(MinorPasswordBody(password)) }

    suspend fun contacts(): List<EmergencyContact> =
        apiCall { api.contacts() }

    /**
     * Adding and deleting both return the full contact list from the API, so callers can replace
     * their copy rather than patch it.
     */
    suspend fun addContact(name: String, phone: String, relation: String): List<EmergencyContact> =
        apiCall { api.addContact(EmergencyContactBody(name, phone, relation)) }

    suspend fun deleteContact(id: Long): List<EmergencyContact> =
        apiCall { api.deleteContact(id) }
}
