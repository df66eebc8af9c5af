package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/**
 * 服务入口状态数据类
 *
 * 用于表示服务入口的当前状态，支持断点续传功能
 *
 * @param hasUnusedPaidService 是否有未使用的付费服务
 * @param resumableSessionId 可恢复的会话 ID，用于断点续传
 * @param resumableAdvisorId 可恢复的顾问 ID，用于断点续传
 * @param resumablePhase 可恢复的服务阶段
 */
@Serializable
data class ServiceEntryStatusVO(
    val hasUnusedPaidService: Boolean? = null,
    // 可恢复的会话 ID（断点续传）
    val resumableSessionId: Long? = null,
    // 可恢复的顾问 ID（断点续传）
    val resumableAdvisorId: Long? = null,
    // 可恢复的服务阶段
    val resumablePhase: String? = null,
)
