package com.torsabex.emonote.feature.diary

import android.util.Log

/**
 * 执行后端删除：
 * - 真实 id（≥0）：直接 deleteDiary
 * - 临时 id（<0）：尝试解析为真实 id → 删除；解析不到则用 token → deleteByToken；
 *   最终都会擦除 createStore。
 */
internal suspend fun DiaryDetailViewModel.deleteEntry(diaryId: Long, fid: Long) {
    // 真实 id → 直接删后端
    if (diaryId >= 0) {
        // On failure the id stays in deletedIds, so the local hide survives and a later attempt
        // can delete it again. On success it stays too, until a load() no longer gets it from the
        // server: a list fetched before the delete reached the server must not bring the card back.
        runCatching { repo.deleteDiary(diaryId, fid) }
            .onSuccess {
                // 同步清 companion 缓存
                repo.cache.clearCompanion(diaryId)
                Log.d("DiaryDetailVM", "🗑 delete API 成功 diaryId=$diaryId")
            }
            .onFailure { e -> Log.e("DiaryDetailVM", "🗑 delete API 失败 diaryId=$diaryId → 保留在 deletedIds", e) }
        return
    }

    // 临时 id（id < 0）：先尝试解析为真实 id
    val realId = createStore.resolvedRealId(diaryId)
    // A resolved realId of 0 is treated as unresolved here, although the real-id branch above
    // accepts 0.
    if (realId != null && realId > 0) {
        runCatching { repo.deleteDiary(realId, fid) }
            .onSuccess {
                // The temp id is removed from deletedIds, not realId, because the temp id was the
                // one recorded when the entry was hidden.
                getDeletedIds().remove(diaryId)
                repo.cache.saveDeletedIds(getDeletedIds(), fid)
                repo.cache.clearCompanion(realId)
                Log.d("DiaryDetailVM", "🗑 delete tempId=$diaryId → realId=$realId 成功")
            }
            .onFailure { e -> Log.e("DiaryDetailVM", "🗑 delete tempId=$diaryId → realId=$realId 失败", e) }
        // Cleanup runs whether the delete succeeded or failed, so a failed realId delete is not
        // retried through createStore.
        createStore.cleanup(diaryId)
        return
    }

    // 解析不到 realId：如果有 token，尝试 deleteByToken
    val token = createStore.tokenFor(diaryId)
    if (token != null) {
        // The token path does not clear the companion cache, since no real id is known to key it.
        runCatching { repo.deleteDiaryByToken(token) }
            .onSuccess {
                getDeletedIds().remove(diaryId)
                repo.cache.saveDeletedIds(getDeletedIds(), fid)
                Log.d("DiaryDetailVM", "🗑 deleteByToken tempId=$diaryId 成功")
            }
            .onFailure { e -> Log.e("DiaryDetailVM", "🗑 deleteByToken tempId=$diaryId 失败", e) }
        createStore.cleanup(diaryId)
        return
    }

    // 既无 realId 也无 token：只清理 createStore
    Log.w("DiaryDetailVM", "🗑 delete tempId=$diaryId 解析不到 realId 也无 token → diaryCreateStore.cleanup")
    // With nothing to send to the backend, the temp id stays in deletedIds and the entry remains
    // hidden locally.
    createStore.cleanup(diaryId)
}
