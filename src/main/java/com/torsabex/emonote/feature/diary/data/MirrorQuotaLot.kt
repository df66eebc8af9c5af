package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

/**
 * 镜像额度批次：remark 决定展示文案，source 为 "paid" 表示购买所得，expiresAt 为 null 表示永久。
 */
@Serializable
data class MirrorQuotaLot(
    val id: Long,
    val remark: String? = null,
    val totalCount: Int? = null,
    val remainingCount: Int? = null,
    val source: String? = null,
    val expiresAt: String? = null,
)
