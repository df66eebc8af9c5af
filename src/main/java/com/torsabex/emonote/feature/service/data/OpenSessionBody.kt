/*
 * Holds three optional values, each null by default, serialized with kotlinx.serialization.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

@Serializable
data class OpenSessionBody(
    val preferredCustomerServiceId: Long? = null,
    val diaryId: Long? = null,
    val orderMode: String? = null,
)
