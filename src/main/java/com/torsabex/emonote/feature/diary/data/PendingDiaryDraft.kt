package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

/** Serializable snapshot of a pending diary draft. */
@Serializable
data class PendingDiaryDraft(
    // null when the draft has no diary id yet.
    val diaryId: Long? = null,
    val folderId: Long? = null,
    val clientToken: String? = null,
    val title: String? = null,
    val content: String,
    val contentRich: String? = null,
    val contentVersion: Long,
)
