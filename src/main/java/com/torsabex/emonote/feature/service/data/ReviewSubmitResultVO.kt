/*
 * Serializable review submission result; absent fields decode as null by default.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewSubmitResultVO(
    val reviewId: Long? = null,
    val alreadyReviewed: Boolean? = null
)
