/*
 * Renders a four-digit code entry where a hidden numeric text field takes every keystroke, keeps
 * at most four digits and writes the caret position into activeBox. A row of four boxes then draws
 * the caller's digits and a blinking caret in the active box. A completed vertical drag on the row
 * calls dismissSheet. The caller must keep digits in step with passwordValue and must drive
 * cursorAlpha.
 */
package com.torsabex.emonote.feature.settings

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torsabex.emonote.designsystem.hex

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.take

/**
 * Draws the four password boxes, plus the single input-owning text field that
 * receives all digits and drives the blinking cursor.
 *
 * The boxes are responsive so compact phones scale them down instead of
 * clipping their edges. A tap anywhere on the row reposts [reopenKeyboard].
 */
@Composable
internal fun BoxWithConstraintsScope.MinorPasswordBoxContent(
    passwordValue: MutableState<TextFieldValue>,
    activeBox: MutableState<Int>,
    digits: String,
    cursorAlpha: State<Float>,
    focusRequester: FocusRequester,
    dismissSheet: () -> Unit,
    hostView: View,
    reopenKeyboard: Runnable,
) {
    // The row is 78% of the available width capped at 254dp, minus three 10dp gaps, split over
    // four boxes and capped at 56dp. For a maxWidth of 360dp that is 280.8 capped to 254, minus 30
    // = 224, /4 = 56dp. A maxWidth of 300dp gives 234 − 30 = 204, /4 = 51dp.
    val boxSize = (((maxWidth * 0.78f).coerceAtMost(254.dp) - 5.dp * 6) / 4)
        .coerceAtMost(56.dp)
    // Remembered per dismissSheet, so recomposition reuses the same gesture block instead of
    // building a new lambda each time.
    val dismissOnDrag: suspend PointerInputScope.() -> Unit = remember(dismissSheet) {
        {
            // Drag deltas are ignored, and any vertical drag, up or down, calls dismissSheet once
            // when it ends.
            detectVerticalDragGestures(onDragEnd = { dismissSheet() }) { _, _ -> }
        }
    }
    // Nearly invisible one-dp field that owns the input; the boxes only mirror its digits.
    BasicTextField(
            value = passwordValue.value,
            onValueChange = { next ->
                val filtered = next.text.filter(Char::isDigit).take(4)
                val selected = next.selection.end.coerceIn(0, filtered.length)
                passwordValue.value = TextFieldValue(filtered, TextRange(selected))
                activeBox.value = selected.coerceAtMost(3)
            },
            modifier = Modifier
                .size(1.dp)
                .alpha(0.01f)
                .focusRequester(focusRequester),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    // The same row handles both the dismiss drag and the tap that reopens the keyboard, with no
    // ripple shown on tap.
    Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp * 2),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .pointerInput(Unit, dismissOnDrag)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    // Cancelling any pending post before posting again means rapid taps leave only
                    // one reopenKeyboard queued.
                    hostView.removeCallbacks(reopenKeyboard)
                    hostView.post(reopenKeyboard)
                },
        ) {
            // Boxes mirror digits from the caller, not passwordValue, so both must stay in step
            // for display.
            // Box index equals digit position; a box past the typed length shows no digit.
            repeat(4) { index ->
                Box(
                    modifier = Modifier
                        .size(boxSize)
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .border(1.dp, hex(0xB4B4B4), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only indexes 0 to 3 are read, so characters past the fourth in digits are
                    // never drawn.
                    val digit = digits.getOrNull(index)?.toString()
                    digit?.let { Text(text = it, color = Color.Black, fontSize = 14.sp) }
                    // activeBox follows the field's caret, clamped to 3. Typing "12a345" keeps
                    // "1234", the caret end of 6 clamps to 4, and activeBox becomes 3, so a full
                    // code leaves the caret on the last box.
                    if (index == activeBox.value) {
                        // With no digit the caret is centred; beside a digit it moves to the right
                        // edge, 12dp in, so it does not sit on the centred digit.
                        Box(
                            modifier = Modifier
                                .align(if (digit == null) Alignment.Center else Alignment.CenterEnd)
                                .padding(end = if (digit == null) 0.dp else 12.dp)
                                .width(1.dp)
                                .height(18.dp)
                                // Blinking caret driven by cursorAlpha.
                                .alpha(cursorAlpha.value)
                                .background(hex(0x5695F8)),
                        )
                    }
                }
            }
        }
}
