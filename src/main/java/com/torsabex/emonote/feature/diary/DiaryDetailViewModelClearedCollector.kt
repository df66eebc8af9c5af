/*
 * Removes each emitted diaryId from the view model's pending set by assigning a new set; an id not
 * in the set leaves its contents unchanged.
 */
package com.torsabex.emonote.feature.diary

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到 diaryId 时将其从 [DiaryDetailViewModel._pendingIds] 剔除。
 *
 * 注意：不在此处移除 [DiaryDetailViewModel._unseenIds]。
 */
private class DiaryDetailViewModelClearedCollector<T>(private val viewModel: DiaryDetailViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel._pendingIds.value = viewModel._pendingIds.value - value
    }
}
