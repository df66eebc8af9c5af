/*
 * Waits 350 ms, then marks showSubscribe true; cancelling earlier skips it.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showSubscribeAfterDelay(showSubscribe: MutableState<Boolean>) {
    delay(350)
    setShowSubscribe(showSubscribe, true)
}
