/*
 * Routes profile stats and archive reads and writes to ProfileApi, passing each call through
 * apiCall or apiCallUnit.
 */
package com.torsabex.emonote.feature.profile.data

import com.torsabex.emonote.core.network.apiCall
import com.torsabex.emonote.core.network.apiCallUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ProfileRepository @Inject constructor(
    private val api: ProfileApi,
) {
    suspend fun stats(): UserStats = apiCall { api.stats() }

    /**
     * Returns only the response's content field, which is nullable.
     */
    suspend fun getArchive(): ArchiveContent? = apiCall { api.getArchive() }.content

    suspend fun saveArchive(content: ArchiveContent) = apiCallUnit { api.saveArchive(content) }
}
