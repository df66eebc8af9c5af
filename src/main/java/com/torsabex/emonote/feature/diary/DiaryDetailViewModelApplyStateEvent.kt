/*
 * Wraps a DiaryDetailViewModel as a suspending function value, so each DataEvent passed to invoke
 * goes straight to its applyDiaryStateEvent.
 */
package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.core.events.DataEvent

/**
 * 内部 reducer 分发：把 [DataEvent] 转给 [DiaryDetailViewModel.applyDiaryStateEvent]。
 */
private class DiaryDetailViewModelApplyStateEvent(
    private val receiver: DiaryDetailViewModel
) : suspend (DataEvent) -> Unit {
    override suspend fun invoke(event: DataEvent) {
        receiver.applyDiaryStateEvent(event)
    }
}
