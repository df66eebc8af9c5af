/*
 * Waits 180 ms, then passes a non-null entry to onOpen, or calls onCreate when it is null.
 */
package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.diary.data.DiaryDTO
import kotlinx.coroutines.delay

internal suspend fun openOrCreateEntry(
    entry: DiaryDTO?,
    onOpen: (DiaryDTO) -> Unit,
    onCreate: () -> Unit,
) {
    delay(180)
    if (entry != null) onOpen(entry) else onCreate()
}
