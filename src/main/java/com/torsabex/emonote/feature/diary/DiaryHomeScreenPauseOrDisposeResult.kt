/*
 * Result of a resume/pause lifecycle effect that holds the effect scope it was built from and,
 * when run, only casts that scope to LifecycleOwner.
 */
package com.torsabex.emonote.feature.diary

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * onPauseOrDispose 的结束句柄：暂停或销毁时不执行任何操作。
 */
class DiaryHomeScreenPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner = scope as LifecycleOwner
    }
}
