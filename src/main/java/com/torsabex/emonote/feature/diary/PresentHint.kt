/*
 * After a random 2 to 5 second pause, shows the hint, unless the content version changed or the
 * guide left Thinking.
 */
package com.torsabex.emonote.feature.diary

import kotlinx.coroutines.delay

internal suspend fun presentHint(
        viewModel: DiaryWriteViewModel,
        version: Long,
        hint: String,
    ) {
        // Both ends are inclusive, so a value such as 3417 ms is possible.
        val ms = (2000L..5000L).random()
        delay(ms)

        // 校验双重状态：内容版本号一致 & 当前仍处于蒙版等待状态
        if (version == viewModel.contentVersion && viewModel._ui.value.guideUI is GuideUI.Thinking) {
            viewModel._ui.value = viewModel._ui.value.copy(guideUI = GuideUI.Hint(hint))
        }
    }
