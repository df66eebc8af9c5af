/*
 * Waits 450 ms and then runs the finish callback. Cancelling the coroutine during the wait skips
 * the callback.
 */
package com.torsabex.emonote.feature.intro

import kotlinx.coroutines.delay

internal suspend fun delayThenFinish(onFinish: () -> Unit) {
            delay(450L)
            onFinish()
        }
