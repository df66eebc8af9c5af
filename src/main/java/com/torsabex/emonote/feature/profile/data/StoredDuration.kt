/*
 * Serializable pairing of an integer days value with a unit held as a plain string.
 */
package com.torsabex.emonote.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class StoredDuration(val days: Int, val unit: String)
