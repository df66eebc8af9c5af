package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

/**
 * 镜子报告反馈请求体；feelingText 为 null 时不发送。
 */
@Serializable
data class MirrorFeedbackRequest(
    val reaction: String,
    val feelingText: String? = null,
)
