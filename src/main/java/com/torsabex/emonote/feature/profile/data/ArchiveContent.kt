package com.torsabex.emonote.feature.profile.data

import kotlinx.serialization.Serializable

/**
 * 档案内容结构。
 *
 * durations 使用 [StoredDuration] 格式。
 */
@Serializable
data class ArchiveContent(
    val phase: String? = null,
    val values: Map<String, String>? = null,
    val durations: Map<String, StoredDuration>? = null,
)
