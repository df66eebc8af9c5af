/*
 * Serializable fetch result; content becomes null when absent from the payload.
 */
package com.torsabex.emonote.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveGetResponse(val content: ArchiveContent? = null)
