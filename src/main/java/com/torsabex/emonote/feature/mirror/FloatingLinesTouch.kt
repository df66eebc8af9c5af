/*
 * Turns pointer input into three animation targets, a normalized touch point, a strength of 1 or 0
 * and a parallax offset, and loops until its coroutine is cancelled.
 */
package com.torsabex.emonote.feature.mirror

import androidx.compose.ui.geometry.Offset

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackFloatingLinesTouch(
  touchTarget: androidx.compose.runtime.MutableState<Offset>,
  touchStrengthTarget: androidx.compose.runtime.MutableFloatState,
  parallaxTarget: androidx.compose.runtime.MutableState<Offset>,
) {
  while (true) {
    val event = awaitPointerEvent(pass = androidx.compose.ui.input.pointer.PointerEventPass.Initial)
    // When nothing is pressed it falls back to the first change, so the lifted pointer still sets
    // the point.
    val change = event.changes.firstOrNull { it.pressed } ?: event.changes.firstOrNull()
    if (change != null) {
      val width = size.width.toFloat().coerceAtLeast(1f)
      val height = size.height.toFloat().coerceAtLeast(1f)
      // 触点向中心收缩 1.25 倍
      val offsetX = (change.position.x - width / 2f) / 1.25f + width / 2f
      val offsetY = (change.position.y - height / 2f) / 1.25f + height / 2f
      // Axes are swapped and both are divided by width: on a 1000×2000 box, a touch at (1000,1000)
      // shrinks to x 900 and gives touch (0, -0.8).
      touchTarget.value = Offset(
        x = (2f * offsetY - height) / width,
        y = (-(2f * offsetX - width)) / width,
      )
      val pressed = event.changes.any { candidate -> candidate.pressed }
      touchStrengthTarget.floatValue = if (pressed) 1f else 0f
      parallaxTarget.value = if (pressed) {
        Offset(
          x = ((offsetY - height / 2f) / height) * 0.2f,
          y = (-((offsetX - width / 2f) / width)) * 0.2f,
        )
      } else {
        Offset.Zero
      }
    }
  }
}
