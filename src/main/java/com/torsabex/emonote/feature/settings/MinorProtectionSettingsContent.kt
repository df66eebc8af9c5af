package com.torsabex.emonote.feature.settings

import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.core.identity.MinorProtectionState
import com.torsabex.emonote.designsystem.hex

@Composable
private fun AnimatedVisibilityScope.MinorProtectionSettingsContent(
    onVerifyIdentity: () -> Unit,
    onAppeal: (String) -> Unit,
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
        // The when covers every MinorProtectionState value, so each state always shows exactly one
        // action.
        when (ui.value.status.stateKind) {
            MinorProtectionState.NOT_ENABLED -> {
                MinorCenteredAction(
                    "开启未成年人保护",
                    hex(0x5695F8),
                ) {
                    // Bumping the generation before opening gives each password sheet request a
                    // new value, so a repeated tap on the same action still counts as a fresh
                    // request.
                    passwordSheetGeneration.value += 1
                    // True means the sheet sets a password to turn protection on; the disabling
                    // branch sets false.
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
                        passwordMode.value = false
                    }
                    // The source is remembered so the clickable keeps one interaction source
                    // across recompositions. With indication null, the appeal text shows no
                    // ripple.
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
                MinorCenteredAction(
                    "进行验核成年身份",
                    hex(0xEC221F),
                    onClick = onVerifyIdentity,
                )
            }
            // The system protected state offers only an appeal, with no password toggle.
            MinorProtectionState.SYSTEM_PROTECTED -> {
                MinorCenteredAction(
                    "联系官方申诉",
                    hex(0x5695F8),
                ) { onAppeal(ui.value.status.appealTarget) }
            }
        }
    }
}
