/*
 * Converts a DiaryUi back to a DiaryFolderDTO; it yields null while folderId is null, and localId
 * and coverLocal are dropped.
 */
package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.diary.data.DiaryFolderDTO

fun DiaryUi.toFolderDTO(): DiaryFolderDTO? =
    folderId?.let { id ->
        DiaryFolderDTO(
            folderId = id,
            name = title,
            coverUrl = coverUrl,
            isLocked = if (locked) 1 else 0,
            isDefault = if (isDefault) 1 else 0,
            null
        )
    }
