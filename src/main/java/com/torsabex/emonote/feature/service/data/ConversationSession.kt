package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/** 会话详情 */
@Serializable
data class ConversationSession(
    val id: Long,
    val sessionCode: String? = null,
    val sessionStatus: String? = null,
    val isBound: Int? = null,
    val userNickname: String? = null,
)
