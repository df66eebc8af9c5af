/*
 * Loops forever consuming every pointer change; the function ends only through coroutine
 * cancellation.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
