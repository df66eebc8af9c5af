/*
 * Sets showQuota to true after 350 ms, unless cancelled during the wait.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showQuotaAfterDelayAgain(showQuota: MutableState<Boolean>) {
    delay(350)
    setShowQuota(showQuota, true)
}
