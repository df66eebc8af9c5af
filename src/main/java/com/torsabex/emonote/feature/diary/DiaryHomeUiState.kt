/*
 * State for the diary home screen; the defaults describe it before the first load.
 */
package com.torsabex.emonote.feature.diary

data class DiaryHomeUiState(
    val diaries: List<DiaryUi> = emptyList(),
    val loadedOnce: Boolean = false,
    val showInviteBanner: Boolean = true,
    /** 含未读内容的目录 id。 */
    val foldersWithUnseen: Set<Long> = emptySet(),
)
