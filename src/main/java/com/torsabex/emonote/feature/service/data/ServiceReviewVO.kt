/*
 * A serializable value holding one review's fields, each nullable and null by default.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any key is missing from the input.
 */
@Serializable
data class ServiceReviewVO(
    val reviewId: Long? = null,
    val userName: String? = null,
    val ratingScore: Int? = null,
    val reviewContent: String? = null,
    val reviewedAt: String? = null,
)
