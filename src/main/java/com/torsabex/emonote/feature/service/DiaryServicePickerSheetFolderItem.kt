/*
 * Draws one folder entry in a lazy list, turning the open flag into a toggle that edits the shared
 * set of expanded folder IDs.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** フォルダ1件分の項目。開閉トグルと新規日記コールバックを添えて FolderSection を描く。 */
internal class DiaryServicePickerSheetFolderItem(
    private val group: DiaryGroup,
    private val isOpen: Boolean,
    private val folderId: Long,
    private val onPick: (Long) -> Unit,
    private val onNewDiary: ((Long) -> Unit)?,
    private val expanded: MutableState<Set<Long>>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val folder = group.folder; val diaries = group.diaries
        // Removes folderId when isOpen is true and adds it otherwise; keying on isOpen rebuilds
        // the lambda after each flip.
        val toggle = remember(isOpen, folderId) { { expanded.value = if (isOpen) expanded.value - folderId else expanded.value + folderId } }
        // A null onNewDiary yields null, so FolderSection receives no new-diary action.
        val newDiary = onNewDiary?.let { on -> remember(on, folderId) { { on(folderId) } } }
        FolderSection(folder, diaries, isOpen, toggle, onPick, newDiary)
    }
}
