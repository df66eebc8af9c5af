package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/** 提交评价请求体 */
@Serializable
data class ReviewSubmitBody(
    val ratingScore: Int,
    val reviewContent: String,
    val dissatisfactionReason: String? = null,
    val dimensionScores: List<Map<String, String>>? = null
)
