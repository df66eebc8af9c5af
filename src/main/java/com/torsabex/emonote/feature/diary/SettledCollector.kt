/*
 * Filters settled semantic-analysis events so that only results for the diary being edited reach
 * adoptSemanticResult.
 */
package com.torsabex.emonote.feature.diary

import kotlinx.coroutines.flow.FlowCollector

/** 接收语义分析的结算事件，只接纳属于当前日记的结果。 */
    internal class SettledCollector(
        private val viewModel: DiaryWriteViewModel,
    ) : FlowCollector<MirrorSemanticService.Settled> {

        override suspend fun emit(value: MirrorSemanticService.Settled) {
            // This is read on each emission, so an id assigned after the first save is used in the
            // match.
            val currentDiaryId = viewModel._ui.value.diaryId

            // 严格匹配：
            // 结算事件带了 diaryId：必须等于当前编辑的日记。
            if (value.diaryId != null && value.diaryId != currentDiaryId) return

            // 结算事件为 null（未取到 id）：仅当当前是「新建未落库」时接纳。
            if (value.diaryId == null && currentDiaryId != null) return

            // 能匹配上或是能安全接收，则静默接纳
            viewModel.adoptSemanticResult(value.result, value.settlement)
        }
    }
