/*
 * Holds one diary folder's display state, built from a DiaryFolderDTO and turned back into one by
 * toFolderDTO.
 */
package com.torsabex.emonote.feature.diary

import android.net.Uri
import com.torsabex.emonote.feature.diary.data.DiaryFolderDTO
import java.util.UUID

data class DiaryUi(
    val localId: String = UUID.randomUUID().toString(),
    val folderId: Long? = null,
    val title: String = "EmoNote",
    val coverUrl: String? = null,
    val coverLocal: Uri? = null,
    val locked: Boolean = true,
    val isDefault: Boolean = false
) {
    /**
     * An empty coverUrl with no coverLocal counts as no cover.
     */
    val hasCover: Boolean get() = coverLocal != null || !coverUrl.isNullOrEmpty()

    companion object {
        // Only the value 1 maps to true; localId and coverLocal keep their defaults.
        fun from(f: DiaryFolderDTO): DiaryUi = DiaryUi(
            folderId = f.folderId,
            title = f.name,
            coverUrl = f.coverUrl,
            locked = f.isLocked == 1,
            isDefault = f.isDefault == 1
        )
    }
}
