/*
 * Runs a four-digit password entry inside a modal bottom sheet, used both to turn minor protection
 * on and to turn it off. The typed text, the highlighted box, the stage, the first entry and a
 * mismatch message live in remembered state. A LaunchedEffect keyed on the typed text moves the
 * flow forward once four digits are in. Turning protection on goes through three stages: first
 * entry, repeat entry, then a confirm button. Turning it off submits at once. The keyboard is
 * opened by a posted Runnable and put away when the sheet leaves composition. The sheet's
 * visibility is watched so that hiding it after it has been shown calls onDismiss.
 */
package com.torsabex.emonote.feature.settings

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

/**
 * 未成年人保护密码面板（4 位数字）。
 * [current] 为 true 时设置密码开启保护：输入 → 再输一次（不一致则重来）→ 最终确认；
 * 为 false 时输入一次密码即提交以关闭保护。提交调用 [onSubmit]，随后调用 [onResolved]；
 * 成功后由调用方关闭面板，失败信息由调用方展示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MinorPasswordSheet(
    current: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onResolved: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Skipping the partial state means the sheet is either fully open or hidden, never resting
    // half open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val passwordValue = remember { mutableStateOf(TextFieldValue("")) }
    // Index of the highlighted digit box, shared with the box content. clearInput resets it
    // together with the text.
    val activeBox = remember { mutableIntStateOf(0) }
    // The stage only moves when current is true. On the turn-off path it stays FIRST.
    var stage by remember { mutableStateOf(MinorPasswordStage.FIRST) }
    // Keeps the first entry after the field is cleared for the repeat. This value, not the repeat,
    // is what the confirm button submits.
    var firstPassword by remember { mutableStateOf("") }
    var mismatch by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val hostView = LocalView.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on hostView so that one Runnable instance is both posted and later removed with
    // removeCallbacks. requestFocus is wrapped because it throws if the requester is not yet
    // attached to a focusable node.
    val reopenKeyboard = remember(hostView) {
        Runnable {
            runCatching { focusRequester.requestFocus() }
            keyboardController?.show()
        }
    }
    // Starts false and is read and set through the two helpers below by the visibility collector.
    val hasBeenVisible = remember { mutableStateOf(false) }
    // The cursor fades from 1 to 0 over 500 ms and back, forever, and is drawn by the box content.
    val cursorAlpha = rememberInfiniteTransition(label = "minorPasswordCursor").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "minorPasswordCursorAlpha",
    )

    // Hiding the sheet by swipe or scrim tap counts as dismissal once it has been shown.
    LaunchedEffect(sheetState) {
        // Emits the sheet's settled value on every change, and the collector decides whether that
        // counts as a dismissal.
        snapshotFlow { sheetState.currentValue }
            .collect(MinorPasswordSheetVisibilityCollector(onDismiss, hasBeenVisible))
    }
    // The keyboard opens with the sheet and is put away when the sheet leaves composition.
    DisposableEffect(hostView) {
        // Posting defers focus and keyboard to a later turn of the main looper, after this
        // composition has been applied.
        hostView.post(reopenKeyboard)
        KeyboardDismissDisposable(hostView, reopenKeyboard, focusManager, keyboardController)
    }

    // Clears the text and returns the highlight to the first box, so the next entry starts empty.
    fun clearInput() {
        passwordValue.value = TextFieldValue("")
        activeBox.intValue = 0
    }

    val digits = passwordValue.value.text
    LaunchedEffect(digits) {
        // The effect restarts on each change to the text, so with one to three digits nothing
        // happens.
        if (digits.length < 4) return@LaunchedEffect
        if (!current) {
            // Turning protection off needs the password once.
            onSubmit(digits)
            onResolved()
            clearInput()
            return@LaunchedEffect
        }
        when (stage) {
            MinorPasswordStage.FIRST -> {
                // Example: typing 1234 stores it, empties the field and moves to REPEAT. Typing
                // 1234 again goes to FINAL_CONFIRM. Typing 1235 instead shows the mismatch message
                // and starts over at FIRST.
                firstPassword = digits
                mismatch = null
                clearInput()
                stage = MinorPasswordStage.REPEAT
            }
            MinorPasswordStage.REPEAT -> {
                // On a match the field is not cleared. The boxes are swapped for the confirm
                // button, so the digits cannot change any more.
                if (digits == firstPassword) {
                    stage = MinorPasswordStage.FINAL_CONFIRM
                } else {
                    mismatch = "两次输入的密码不一致，请重新设置"
                    firstPassword = ""
                    clearInput()
                    stage = MinorPasswordStage.FIRST
                }
            }
            // Nothing is left to do here, because submitting waits for the confirm button.
            MinorPasswordStage.FINAL_CONFIRM -> Unit
        }
    }

    // current is checked first, so the turn-off flow always shows its own title whatever the
    // stage.
    val title = when {
        !current -> "输入密码关闭未成年人保护"
        stage == MinorPasswordStage.FIRST -> "设置4位数字密码"
        stage == MinorPasswordStage.REPEAT -> "请再次输入密码"
        else -> "确认开启未成年人保护"
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = hex(0x1A1A1A)) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 32.dp, vertical = 8.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            // The mismatch message stays on screen during the next first entry. It goes away only
            // when that entry reaches four digits.
            mismatch?.let { Text(it, color = hex(0xE5484D), fontSize = 13.sp) }
            // The confirm button appears only when turning protection on and both entries have
            // matched.
            if (stage == MinorPasswordStage.FINAL_CONFIRM && current) {
                Box(
                    Modifier.width(260.dp).height(50.dp).clip(RoundedCornerShape(20.dp))
                        .background(if (busy) hex(0x6B6B6B) else hex(0x5695F8))
                        .clickable(enabled = !busy) {
                            // Submits the first entry, which equals the repeat. The click is
                            // disabled while busy, so a second tap cannot submit twice.
                            onSubmit(firstPassword)
                            onResolved()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                    else Text("确认开启", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                }
            } else {
                BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    MinorPasswordBoxContent(
                        passwordValue = passwordValue,
                        activeBox = activeBox,
                        digits = digits,
                        cursorAlpha = cursorAlpha,
                        focusRequester = focusRequester,
                        dismissSheet = onDismiss,
                        hostView = hostView,
                        reopenKeyboard = reopenKeyboard,
                    )
                }
                // The spinner shows under the boxes while busy, for example while a turn-off
                // submit is in flight.
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
            }
        }
    }
}

/**
 * Reads the flag that records whether the sheet has been shown, for the visibility collector.
 */
internal fun minorPasswordSheetHasBeenVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Sets that flag. Before it is set, a hidden value is not treated as a dismissal by the comment
 * above the collector.
 */
internal fun setMinorPasswordSheetHasBeenVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * Puts the keyboard away (cancelling a pending reopen), clears [state], then runs [action].
 */
internal fun hideKeyboardThenRun(
    view: View,
    reopenKeyboard: Runnable,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    inputMethodManager: InputMethodManager?,
    action: () -> Unit,
    state: MutableState<Boolean?>,
) {
    // Cancels a reopen still waiting on the looper, so it cannot bring the keyboard back after the
    // hide below. This needs the same Runnable instance that was posted.
    view.removeCallbacks(reopenKeyboard)
    // force = true clears focus even if the focused node would keep it.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    // The InputMethodManager hide runs as well as the controller's hide, keyed on the view's
    // window token.
    inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    // The state is reset to null before action runs, so action sees it already cleared.
    state.value = null
    action()
}
