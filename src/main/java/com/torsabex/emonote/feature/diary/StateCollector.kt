/*
 * Sends each emitted UI state to broadcastDiaryState, passing on only three of its fields.
 */
package com.torsabex.emonote.feature.diary

import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector：把 UI 状态里的日记 id、清晰度和镜子可否打开广播出去。 */
internal class StateCollector(
    private val viewModel: DiaryWriteViewModel,
) : FlowCollector<DiaryWriteUiState> {

    /**
     * This collector does not deduplicate, so every state it receives is broadcast.
     */
    override suspend fun emit(value: DiaryWriteUiState) {
        viewModel.broadcastDiaryState(
            diaryId = value.diaryId,
            clarity = value.clarityPercent,
            canOpenInsight = value.canOpenMirror
        )
    }
}
