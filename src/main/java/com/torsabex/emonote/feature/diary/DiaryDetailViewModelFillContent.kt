package com.torsabex.emonote.feature.diary

import android.util.Log
import com.torsabex.emonote.feature.diary.data.DiaryDTO

/**
 * 异步补完内容：getDiary 拿到完整条目后回填 entries 并写缓存。
 */
private suspend fun DiaryDetailViewModel.fillContent(dto: DiaryDTO) {
    // A failed getDiary is dropped silently, and the entry keeps its partial content.
    runCatching { repo.getDiary(dto.id) }
        .onSuccess { full ->
            // 内容为空且无报告时不回填
            val newBody = full.content
            // A blank body still goes through when a report exists, and the old content
            // is kept for a null or blank body.
            if (!newBody.isNullOrBlank() || full.mirrorReport != null) {
                _entries.value = _entries.value.map { e ->
                    if (e.id != dto.id) return@map e
                    e.copy(
                        content = newBody?.takeIf { it.isNotBlank() } ?: e.content,
                        contentRich = full.contentRich ?: e.contentRich,
                        // title 补填：服务端有 title 时写回
                        title = full.title ?: e.title,
                        mirrorLocked = full.mirrorLocked ?: e.mirrorLocked,
                        mirrorReport = full.mirrorReport ?: e.mirrorReport,
                        // 日期补填：只补 createdAt；updatedAt/contentUpdatedAt 取最新值。
                        createdAt = full.createdAt ?: e.createdAt,
                        updatedAt = repo.cache.latestTimestamp(e.updatedAt, full.updatedAt),
                        contentUpdatedAt = repo.cache.latestTimestamp(e.contentUpdatedAt, full.contentUpdatedAt)
                    )
                }
                // Cache is written even when no entry with dto.id remained in the list.
                saveCache()
                Log.d("DiaryDetailVM", "📡 load() 补完内容 diaryId=${dto.id} bodyLen=${newBody?.length ?: 0}")
            }
        }
}
