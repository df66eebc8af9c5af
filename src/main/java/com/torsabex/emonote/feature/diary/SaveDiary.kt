/*
 * Saves the editor blocks as one HTML string, either as a draft of an existing diary or through a
 * single shared creation. Each successful path then updates the companion cache and content
 * timestamp, flushes semantic work and upserts the diary list cache. Other exceptions are logged
 * and dropped, and the saving flag is cleared on every exit.
 */
package com.torsabex.emonote.feature.diary

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun saveDiaryDetails(
        viewModel: DiaryWriteViewModel,
        id: Long?,
        plain: String,
        tt: String?,
        contentTimestamp: String?,
    ) {
        try {
            // 编辑器块 → 一段 HTML。
            val html = DiaryBody.encodeRich(viewModel._ui.value.blocks)
            val folderId = viewModel.folderId

            // A null, zero or negative id takes the create path.
            if (id != null && id > 0L) {
                // 已存在 → 更新
                val companion = viewModel.repo.draft(plain, id, folderId, tt, contentRich = html, contentVersion = viewModel.contentVersion)
                // If the draft result has no diaryId, the current UI diaryId is kept.
                viewModel._ui.value = viewModel._ui.value.copy(diaryId = companion.diaryId ?: viewModel._ui.value.diaryId)
                viewModel.repo.cache.saveCompanion(companion, id)
                // 把服务端提交后的内容时间对齐到本地，再用于日记列表缓存。
                viewModel.reconcileContentTimestamp(companion, id)
                viewModel.flushSemanticOnDeparture(plain, id, tt, html)
                val diaryId = companion.diaryId ?: id
                viewModel.upsertDiaryListCache(
                    diaryId = diaryId,
                    body = plain,
                    title = tt.orEmpty(),
                    contentRich = html,
                    contentTimestamp = contentTimestamp,
                )
            } else {
                // 不存在 → 单次创建
                val justCreating = viewModel.creatingDeferred != null
                val diaryId = viewModel.createDiaryOnce(plain, html, tt).await()
                // If creation gives no usable id, the save stops quietly; finally still clears
                // saving.
                if (diaryId == null || diaryId <= 0L) return

                if (justCreating) {
                    // 创建已在进行中时，拿到 id 后再用完整 html draft 一次；draft 失败不阻断后续流程。
                    runCatching {
                        viewModel.repo.draft(plain, diaryId, folderId, tt, contentRich = html, contentVersion = viewModel.contentVersion)
                    }.onSuccess {
                        viewModel.repo.cache.saveCompanion(it, diaryId)
                        viewModel.reconcileContentTimestamp(it, diaryId)
                    }
                }

                viewModel.flushSemanticOnDeparture(plain, diaryId, tt, html)
                viewModel.upsertDiaryListCache(diaryId, plain, tt.orEmpty(), html, contentTimestamp)
            }
        } catch (e: CancellationException) {
            // It is rethrown so coroutine cancellation spreads instead of being logged as a failed
            // save.
            throw e
        } catch (e: Exception) {
            // Other exceptions are logged and swallowed; callers never see save failures.
            Log.e("DiaryWriteVM", "saveDiary 失败: ${e.message}", e)
        } finally {
            // 保险：无论如何清 saving，绝不卡死 UI。
            viewModel.saving = false
        }
    }
