/*
 * Builds the expandable minor-protection card for the settings screen from the view model's UI
 * state. The header row toggles a local expanded flag; when it is open, the body shows the source
 * and feature lines and one action chosen by the protection state. The enable and disable actions
 * do not call the view model directly: they bump a shared generation counter and set the mode, and
 * the owning composable shows the password sheet while that counter differs from the last closed
 * generation. Submitting passes the mode and password to setProtection, and any error in the UI
 * state is shown in a dialog.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.core.identity.MinorProtectionState
import com.torsabex.emonote.designsystem.hex

/**
 * An extension on AnimatedVisibilityScope, so it can only be called from inside an
 * AnimatedVisibility content block, as MinorProtectionSettings does. It picks exactly one action
 * per state, and writes to the two mutable states its caller owns to request the password sheet.
 */
@Composable
private fun AnimatedVisibilityScope.MinorProtectionSettingsContent(
    onVerifyIdentity: () -> Unit,
    onAppeal: (String?) -> Unit,
    ui: State<MinorSettingsUi>,
    passwordSheetGeneration: MutableState<Int>,
    passwordMode: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        StatusLine(
            "开启方式",
            ui.value.status.sourceLabel.ifBlank { "——" },
        )
        StatusLine(
            "可用功能",
            ui.value.status.availableFeatureLabel.ifBlank { "全部功能" },
        )
        // The when needs a branch for each MinorProtectionState kind, because each one renders a
        // different action.
        when (ui.value.status.stateKind) {
            MinorProtectionState.NOT_ENABLED -> {
                MinorCenteredAction(
                    "开启未成年人保护",
                    hex(0x5695F8),
                ) {
                    // Incrementing, for example from 0 to 1 while the closed generation is 0,
                    // makes the two differ and opens the sheet. Reopening after a close, from 1 to
                    // 2, works the same way, so no separate visibility flag is needed.
                    passwordSheetGeneration.value += 1
                    passwordMode.value = true
                }
            }
            MinorProtectionState.ENABLED_BY_PASSWORD -> {
                Column {
                    MinorCenteredAction(
                        "关闭未成年人保护",
                        hex(0x5695F8),
                    ) {
                        passwordSheetGeneration.value += 1
                        // Mode false makes the sheet's submit call setProtection(false, password).
                        passwordMode.value = false
                    }
                    // This is remembered inside this branch only, so it is recreated if the state
                    // leaves ENABLED_BY_PASSWORD and later returns.
                    val source = remember { MutableInteractionSource() }
                    Text(
                        text = "忘记密码？联系官方申诉",
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                interactionSource = source,
                                indication = null,
                            ) { onAppeal(ui.value.status.appealTarget) }
                            .padding(bottom = 8.dp),
                    )
                }
            }
            MinorProtectionState.PENDING_VERIFICATION -> {
                // Unlike the other branches, this action goes straight to the caller's callback
                // and does not touch the sheet state.
                MinorCenteredAction(
                    "进行验核成年身份",
                    hex(0xEC221F),
                    onClick = onVerifyIdentity,
                )
            }
            MinorProtectionState.SYSTEM_PROTECTED -> {
                MinorCenteredAction(
                    "联系官方申诉",
                    hex(0x5695F8),
                ) { onAppeal(ui.value.status.appealTarget) }
            }
        }
    }
}

/**
 * 设置页「未成年人保护」卡片：展开后显示状态与操作，开启/关闭时弹出密码面板。
 * [onAppeal] 打开申诉指引，[onOpenAgreement] 打开用户服务协议。
 */
@Composable
fun MinorProtectionSettings(
    onVerifyIdentity: () -> Unit,
    onAppeal: () -> Unit,
    onOpenAgreement: () -> Unit,
    vm: MinorProtectionSettingsViewModel,
) {
    // This is kept as State rather than destructured, so that the child and the lambdas below read
    // the latest value when they run.
    val ui = vm.ui.collectAsState()
    // This uses plain remember, so the card collapses again whenever this composable leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // Each tap on enable/disable bumps the generation; the sheet shows while it differs from the
    // last generation that was closed.
    val passwordSheetGeneration = remember { mutableIntStateOf(0) }
    var closedGeneration by remember { mutableIntStateOf(0) }
    // The default of true only matters before the first tap, because both actions set the mode
    // before they bump the generation.
    val passwordMode = remember { mutableStateOf(true) }

    GlassCard {
        SettingRow(
            "未成年人保护  ${ui.value.status.stateLabel}",
            action = { expanded = !expanded },
            expanded = expanded
        )
        // This block supplies the AnimatedVisibilityScope receiver that
        // MinorProtectionSettingsContent needs.
        AnimatedVisibility(expanded, enter = expandVertically(), exit = shrinkVertically()) {
            Column {
                SettingsDivider()
                MinorProtectionSettingsContent(
                    onVerifyIdentity = onVerifyIdentity,
                    onAppeal = { onAppeal() },
                    ui = ui,
                    passwordSheetGeneration = passwordSheetGeneration,
                    passwordMode = passwordMode,
                )
                Text(
                    text = "《用户服务协议》",
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onOpenAgreement() }
                        .padding(bottom = 8.dp),
                )
            }
        }
    }

    // The sheet is composed outside the card, so collapsing the card does not close an open sheet.
    if (passwordSheetGeneration.value != closedGeneration) {
        // Both dismissing and a successful submit close the sheet by catching closedGeneration up
        // to the current generation.
        val closeSheet = { closedGeneration = passwordSheetGeneration.value }
        MinorPasswordSheet(
            current = passwordMode.value,
            busy = ui.value.busy,
            onDismiss = closeSheet,
            onResolved = {},
            onSubmit = { password -> vm.setProtection(passwordMode.value, password) { closeSheet() } },
        )
    }
    // Dismissing from outside and pressing the confirm button both route to clearError.
    ui.value.error?.let { error ->
        AlertDialog(
            onDismissRequest = vm::clearError,
            confirmButton = { TextButton(onClick = vm::clearError) { Text("确定") } },
            text = { Text(error) },
        )
    }
}

/** 一行「标签 …… 值」。 */
@Composable
internal fun StatusLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 17.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color.White.copy(alpha = 0.9f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes up all the free width, which pushes the value to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
    }
}

/** 居中的文字按钮。 */
@Composable
internal fun MinorCenteredAction(text: String, color: Color, onClick: () -> Unit) {
    // Because padding comes after clickable, the padded area is inside the touch target, and
    // indication = null shows no ripple.
    Text(
        text = text,
        color = color,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(top = 16.dp, bottom = 17.dp),
    )
}
