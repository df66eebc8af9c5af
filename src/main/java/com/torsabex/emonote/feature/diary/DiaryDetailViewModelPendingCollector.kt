package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.mirror.MirrorEvents
import kotlinx.coroutines.flow.FlowCollector

/**
 * [DiaryDetailViewModel._pendingIds] 来源：收到 [MirrorEvents.Pending] 时
 * 写入 [DiaryDetailViewModel._pendingIds]，并从 [DiaryDetailViewModel._unseenIds] 移除。
 */
private class DiaryDetailViewModelPendingCollector<T>(private val viewModel: DiaryDetailViewModel) : FlowCollector<MirrorEvents.Pending> {
    /**
     * The id is added to pending before it is removed from unseen, so a diary is briefly marked
     * pending while still unseen.
     */
    override suspend fun emit(value: MirrorEvents.Pending) {
        // optimistic：立即置灰，不动 mirrorCount。
        viewModel._pendingIds.value = viewModel._pendingIds.value + value.diaryId
        // 立即从 unseen 集合移除；下次 arrived 时 collector 会重新从 cache 重拉。
        viewModel._unseenIds.value = viewModel._unseenIds.value - value.diaryId
    }
}
