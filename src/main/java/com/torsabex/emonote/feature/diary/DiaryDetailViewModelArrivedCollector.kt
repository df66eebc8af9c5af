/*
 * Handles a MirrorEvents.Arrived signal by updating the view model's shared state in a fixed
 * order: it drops the pending id, reloads unseen ids from the cache, marks the matching entries
 * done with the report, and then saves the cache.
 */
package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.mirror.MirrorEvents
import kotlinx.coroutines.flow.FlowCollector

/**
 * [DiaryDetailViewModel._unseenIds] 来源：报告到达信号 [MirrorEvents.Arrived]。
 */
private class DiaryDetailViewModelArrivedCollector<T>(private val viewModel: DiaryDetailViewModel) : FlowCollector<MirrorEvents.Arrived> {
    override suspend fun emit(arrived: MirrorEvents.Arrived) {
        // 报告到达，从 pending 移除（取消置灰）
        viewModel._pendingIds.value = viewModel._pendingIds.value - arrived.diaryId
        
        // 从 cache 重拉 unseen 集合
        viewModel._unseenIds.value = viewModel.repo.cache.loadUnseenReports().toSet()
        
        // optimistic 注入：直接更新本地 entries，写入报告并标记完成。
        // 触发对象匹配：1) diaryId == arrived.diaryId（已合入 real）；2) tempId 解析后 == arrived.diaryId（未合入）。
        viewModel._entries.value = viewModel._entries.value.map { e ->
            val matchReal = e.id == arrived.diaryId
            // A negative id is temporary and matches only if createStore already knows its real id
            // and that id equals the arrived diaryId: temp -3 resolved to 42 matches diaryId 42.
            val matchTemp = !matchReal && e.id < 0 && viewModel.createStore.resolvedRealIdIfKnown(e.id) == arrived.diaryId
            // Every matching entry is updated, not just the first one found.
            if (matchReal || matchTemp) {
                e.copy(
                    mirrorUsed = 1,
                    mirrorLocked = true,
                    mirrorReport = arrived.report,
                    mirrorStage = "done"
                )
            } else e
        }
        // 有 folderId 才写入缓存
        if (viewModel.folderId != null) {
            viewModel.saveCache()
        }
    }
}
