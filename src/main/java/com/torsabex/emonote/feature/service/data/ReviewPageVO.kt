package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/** 服务评价分页对象 */
@Serializable
data class ReviewPageVO(
    val total: Long? = null,
    val list: List<ServiceReviewVO>? = null
)
