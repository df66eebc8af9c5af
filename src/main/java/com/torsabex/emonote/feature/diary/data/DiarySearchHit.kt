/*
 * Serializable diary search result; only diaryId is required, and other fields default to null
 * when missing.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

@Serializable
data class DiarySearchHit(
    val diaryId: Long,
    val folderId: Long? = null,
    val title: String? = null,
    val diaryDate: String? = null,
    val snippet: String? = null,
)
