package com.torsabex.emonote.feature.profile.data

import kotlinx.serialization.Serializable

/**
 * 已提交的代理申请（GET agent/status 的 data；未申请时为 null）。
 */
@Serializable
data class AgentApplication(
    val id: Long? = null,
    val contactName: String? = null,
    val region: String? = null,
    val wechat: String? = null,
    val phone: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
)
