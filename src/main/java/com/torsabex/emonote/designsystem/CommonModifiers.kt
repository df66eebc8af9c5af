/*
 * Pointer modifiers. pressFeedback drives scale and alpha animations from a pressed flag set by
 * tap detection, and it calls onClick only for a completed tap. singlePointerInput records the
 * pointer ids that are down during the Initial pass and consumes every pointer pressed while
 * another is already held.
 */
package com.torsabex.emonote.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput

// 通用按压反馈:
//   - 按下 = 缩放 .97 + 透明度 .7,松手/取消 = 弹回
//   - 用 pointerInput 的 detectTapGestures 跟踪按压,点击走 onTap
fun Modifier.pressFeedback(onClick: () -> Unit): Modifier = composed {
    var pressed by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = tween(AppMotion.tapMs),
    )
    val alpha by animateFloatAsState(
        targetValue = if (pressed) 0.7f else 1f,
        animationSpec = tween(AppMotion.tapMs),
    )
    this.graphicsLayer {
        scaleX = scale
        scaleY = scale
        this.alpha = alpha
    }.pointerInput(onClick) {
        detectTapGestures(
            onPress = {
                pressed = true
                tryAwaitRelease()
                pressed = false
            },
            onTap = { onClick() },
        )
    }
}

// 在 Initial pass 拦截多指:首个按下的指针放行,其余同时按下的指针一律 consume;
// 所有指针抬起后重置
fun Modifier.singlePointerInput(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        var primary: PointerId? = null
        val active = LinkedHashSet<PointerId>()
        val extra = LinkedHashSet<PointerId>()
        while (true) {
            // The Initial pass reaches this node before its children, so consuming a change here
            // hides that finger from them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            for (change in event.changes) {
                if (change.pressed && change.id !in active) {
                    // A pointer becomes primary only when nothing else is down. A second finger
                    // that lands while the first is held goes into extra.
                    if (active.isEmpty()) primary = change.id else extra.add(change.id)
                    active.add(change.id)
                }
                // An extra pointer is consumed on every event, including its release.
                if (change.id in extra) change.consume()
                if (!change.pressed) {
                    active.remove(change.id)
                    extra.remove(change.id)
                    if (change.id == primary) primary = null
                }
            }
            if (active.isEmpty()) {
                primary = null
                extra.clear()
            }
        }
    }
}
