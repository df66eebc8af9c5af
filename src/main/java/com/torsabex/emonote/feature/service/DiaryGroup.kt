package com.torsabex.emonote.feature.service

import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.diary.data.DiaryFolderDTO

/** フォルダとそこに属する日記の一覧。日記ピッカーのフォルダ単位の描画用。 */
data class DiaryGroup(val folder: DiaryFolderDTO, val diaries: List<DiaryDTO>)
