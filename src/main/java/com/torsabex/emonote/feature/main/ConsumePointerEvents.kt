package com.torsabex.emonote.feature.main

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * 초기 패스에서 모든 포인터 이벤트 변경을 consume()해
 * 아래 레이어로 터치가 전달되지 않게 한다.
 */
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns normally; the loop ends only when the pointer input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val changes = event.changes
        // Consuming every change in the Initial pass stops children and lower layers from
        // reacting.
        changes.forEach { it.consume() }
    }
}
