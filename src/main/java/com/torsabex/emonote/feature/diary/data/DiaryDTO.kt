/*
 * Holds one diary entry decoded from JSON, where only id is required and every other field
 * defaults to null, and derives a mirror stage label and a modified time from those fields.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class DiaryDTO(
    val id: Long,
    val folderId: Long? = null,
    val title: String? = null,
    val diaryDate: String? = null,
    val content: String? = null,
    val snippet: String? = null,
    val contentRich: String? = null,
    val charCount: Int? = null,
    val status: String? = null,
    val complete: Int? = null,
    val mirrorUsed: Int? = null,
    val mirrorLocked: Boolean? = null,
    val mirrorReport: String? = null,
    val mirrorClarityPercent: Int? = null,
    @JsonNames("created_at") val createdAt: String? = null,
    @JsonNames("updated_at") val updatedAt: String? = null,
    @JsonNames("content_updated_at") val contentUpdatedAt: String? = null,
    val contentVersion: Long? = null,
    val mirrorStage: String? = null,
) {
    /**
     * A non-blank mirrorStage is used as given; otherwise the stage is inferred, e.g. mirrorUsed 0
     * with clarity 60 gives "ready", and a null clarity counts as 0.
     */
    val mirrorStageResolved: String
        get() = mirrorStage?.takeIf { it.isNotBlank() } ?: when {
            // This must come before the next case, because both need mirrorUsed 1 and only a
            // locked mirror means "done".
            mirrorUsed == 1 && mirrorLocked == true -> "done"
            mirrorUsed == 1 -> "generating"
            (mirrorClarityPercent ?: 0) >= 50 || complete == 1 -> "ready"
            else -> "draft"
        }

    /** 「修改于」时间：优先正文更新时间。 */
    val displayModifiedAt: String?
        get() = contentUpdatedAt ?: updatedAt ?: createdAt
}
