/*
 * Declares a Room table of diary body rows holding title, plain and rich content, revision
 * counters, update time and an optional pending operation.
 */
package com.torsabex.emonote.feature.diary.data

import androidx.room.Entity
import androidx.room.Index

/**
 * Rows are unique per owner and storage key, and indexes cover owner-scoped lookups by the
 * nullable diaryId or clientToken.
 */
@Entity(
    tableName = "diary_bodies",
    primaryKeys = ["ownerKey", "storageKey"],
    indices = [
        Index(value = ["ownerKey", "diaryId"]),
        Index(value = ["ownerKey", "clientToken"])
    ]
)
data class DiaryBodyEntity(
    val ownerKey: String,
    val storageKey: String,
    val diaryId: Long? = null,
    val clientToken: String? = null,
    val folderId: Long? = null,
    val title: String? = null,
    val content: String,
    val contentRich: String? = null,
    val localRevision: Long,
    val syncedRevision: Long,
    val updatedAt: Long,
    val dirtyOperation: String? = null,
)
