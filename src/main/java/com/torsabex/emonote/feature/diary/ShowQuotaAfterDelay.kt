/*
 * Waits 350 ms, then sets showQuota to true through setShowQuota.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showQuotaAfterDelay(showQuota: MutableState<Boolean>) {
    delay(350)
    setShowQuota(showQuota, true)
}
