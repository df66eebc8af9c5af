/*
 * Serializable body for saving a diary draft, where contentVersion is required and every other
 * field defaults to null.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryDraftBody(
    val diaryId: Long? = null,
    val folderId: Long? = null,
    val clientToken: String? = null,
    val title: String? = null,
    val diaryDate: String? = null,
    val content: String? = null,
    val contentRich: String? = null,
    val contentVersion: Long,
    val contentHash: String? = null,
)
