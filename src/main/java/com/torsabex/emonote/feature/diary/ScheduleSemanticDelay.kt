/*
 * If the coroutine is cancelled during the delay, fireCompanion is never called.
 */
package com.torsabex.emonote.feature.diary

import kotlinx.coroutines.delay

/**
 * 延迟后触发一次语义陪伴请求；强制时延迟更短。
 */
internal suspend fun DiaryWriteViewModel.scheduleSemanticDelay(force: Boolean) {
    // 强制时 800ms，否则 3000ms
    delay(if (force) 800L else 3000L)
    fireCompanion()
}
