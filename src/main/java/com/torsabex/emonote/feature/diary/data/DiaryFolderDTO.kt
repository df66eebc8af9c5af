package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

/**
 * Only folderId and name must be present when decoding; the other fields fall back to null if
 * missing.
 */
@Serializable
data class DiaryFolderDTO(
    val folderId: Long,
    val name: String,
    val coverUrl: String? = null,
    val isLocked: Int? = null,
    val isDefault: Int? = null,
    val diaryCount: Int? = null
)
