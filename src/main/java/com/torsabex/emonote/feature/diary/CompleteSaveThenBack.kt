/*
 * Finishes a save-then-leave flow by awaiting the create request's id. A null or non-positive id
 * resolves the temp id as failed in diaryCreateStore and ends the save. Otherwise it resolves the
 * temp id and records the real id in UI state. It re-sends the draft with final content when a
 * create was already in flight, flushes semantics, notifies the caller, and replaces the cached
 * temp entry with a diary built under the real id. Both paths clear saving as their last step.
 */
package com.torsabex.emonote.feature.diary

import android.util.Log
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import kotlinx.coroutines.CompletableDeferred

/**
 * 保存后返回路径的收尾：等待 createDiary 的 deferred 拿到真实 id，必要时用最终内容补发草稿，
 * 再把 [tempId] 对应的缓存条目升级为真实 id 的日记。
 */
internal suspend fun DiaryWriteViewModel.completeSaveThenBack(
    deferred: CompletableDeferred<Long?>,
    tempId: Long,
    alreadyCreating: Boolean,
    plain: String,
    tt: String?,
    rich: String?,
    onCreated: (tempId: Long, realId: Long) -> Unit,
    fid: Long?,
    cached: DiaryDTO?,
    nowIso: String,
    contentTimestamp: String?,
    displayTitle: String,
) {
    val id = deferred.await()
    if (id == null || id <= 0L) {
        // 建库失败：把临时 id 标记为失败并结束保存
        diaryCreateStore.resolveCreate(tempId, null)
        Log.w("DiaryWriteVM", "💾 saveThenBack 建库失败 tempId=$tempId")
        saving = false
        return
    }
    diaryCreateStore.resolveCreate(tempId, id)
    // 记下真实 id
    _ui.value = _ui.value.copy(diaryId = id)
    // 用最终内容覆盖创建时写入的草稿
    if (alreadyCreating) {
        // contentVersion is read just before the draft call, so the draft carries the version the
        // content was taken at.
        val v = contentVersion
        // runCatching swallows draft failures, so the cache upgrade below still runs when the
        // draft request throws.
        runCatching { repo.draft(plain, id, fid, tt, null, rich, v) }
            .onSuccess { m ->
                // 保存返回的 Companion 并校准内容时间戳
                repo.cache.saveCompanion(m, id)
                reconcileContentTimestamp(m, id)
            }
    }
    // 离开前刷新语义
    flushSemanticOnDeparture(plain, id, tt, rich)
    // 通知调用方临时 id 已升级为真实 id
    onCreated(tempId, id)
    // 删 temp dto（如果存在）
    repo.cache.removeDiary(tempId, fid)
    // 把真实 id 的日记写入缓存
    val diaryDate = cached?.diaryDate
    // A companion with complete true maps to 1; false and a missing companion both map to null.
    val complete = repo.cache.loadCompanion(id)?.complete?.let { if (it) 1 else null }
    val mirrorClarity = repo.cache.loadCompanion(id)?.mirrorClarityPercent
    // For example, canOpen false with clarity 60 gives "ready", while clarity null counts as 0 and
    // gives null.
    val aiStatus = repo.cache.loadCompanion(id)?.let {
        when {
            it.canOpen -> "ready"
            (it.mirrorClarityPercent ?: 0) >= 50 -> "ready"
            else -> null
        }
    }
    // The creation time kept in the cached entry wins over the current time.
    val createdAt = cached?.createdAt ?: nowIso
    val updatedAt = cached?.updatedAt
    // The nested calls compare the cached, passed-in and companion content timestamps together;
    // nowIso is used only when the combined result is null.
    val contentUpdatedAt = repo.cache.latestTimestamp(
        cached?.contentUpdatedAt,
        repo.cache.latestTimestamp(contentTimestamp, repo.cache.loadCompanion(id)?.contentUpdatedAt)
    ) ?: nowIso
    val optimistic = DiaryDTO(
        id = id,
        folderId = fid,
        title = displayTitle,
        diaryDate = diaryDate,
        content = plain,
        contentRich = rich,
        complete = complete,
        mirrorClarityPercent = mirrorClarity,
        createdAt = createdAt,
        updatedAt = updatedAt,
        contentUpdatedAt = contentUpdatedAt,
        mirrorStage = aiStatus,
    )
    // The same diary goes into both the folder list cache and the detail cache, so either screen
    // shows the real id.
    repo.cache.upsertDiary(optimistic, fid)
    repo.cache.saveDiaryDetail(optimistic)
    Log.d("DiaryWriteVM", "💾 saveThenBack 升级完成 tempId=$tempId → realId=$id")

    saving = false
}
