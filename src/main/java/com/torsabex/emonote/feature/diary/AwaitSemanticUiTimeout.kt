/*
 * Resets a Thinking guide to None after 25 seconds, but only while the ticket still matches
 * viewModel.semanticTicket.
 */
package com.torsabex.emonote.feature.diary

import kotlinx.coroutines.delay

internal suspend fun awaitSemanticUiTimeout(viewModel: DiaryWriteViewModel, ticket: Long) {
        delay(25_000) // 超时兜底，不卡在 Thinking
        // A newer ticket means a later request owns the guide.
        if (ticket == viewModel.semanticTicket && viewModel._ui.value.guideUI is GuideUI.Thinking) {
            // 超时后直接降级为隐藏指导
            viewModel._ui.value = viewModel._ui.value.copy(guideUI = GuideUI.None)
        }
    }
