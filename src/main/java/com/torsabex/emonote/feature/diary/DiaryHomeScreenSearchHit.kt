/*
 * Opens a search hit after a 350 ms pause. A hit without folderId is dropped; for a positive
 * diaryId, the diary the home model returns becomes the open diary. Otherwise the hit's folder
 * opens.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.diary.data.DiarySearchHit

import kotlinx.coroutines.delay

internal suspend fun openSearchHit(
    hit: DiarySearchHit,
    model: DiaryHomeViewModel,
    searchDiary: MutableState<DiaryDTO?>,
    searchWriteKey: MutableLongState,
    openedFolder: MutableState<DiaryUi?>,
) {
    delay(350) // 稍候再跳转
    val folderId = hit.folderId ?: return
    val full = if (hit.diaryId > 0) model.getDiary(hit.diaryId) else null
    if (full != null) {
        // 取到日记：打开该日记并递增写入键
        searchDiary.value = full
        // The increment gives observers a new key even when the same diary is opened twice.
        searchWriteKey.longValue++
    } else {
        // 否则打开命中所在的目录
        openedFolder.value = DiaryUi(folderId = folderId, title = hit.title ?: "")
    }
}
