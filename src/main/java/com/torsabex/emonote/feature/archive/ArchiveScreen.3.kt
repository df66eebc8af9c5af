package com.torsabex.emonote.feature.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.feature.common.NicknameRule
import com.torsabex.emonote.feature.profile.data.ArchiveFieldDef
import com.torsabex.emonote.feature.profile.data.ArchiveFieldEditor
import com.torsabex.emonote.feature.profile.data.DurationValue
import com.torsabex.emonote.feature.profile.data.TimeUnit

// One labelled field row of the archive screen that shows either an editable text,
// a choice list or a duration input.
@Composable
private fun FieldRow(
    def: ArchiveFieldDef,
    text: String,
    value: DurationValue?,
    expanded: Boolean,
    onClick: () -> Unit,
    onTextChange: (String) -> Unit,
    onOptionSelect: (String) -> Unit,
    onDurationChange: (DurationValue) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // Only non-text rows drop focus, so opening a choice list or duration editor
                    // closes the keyboard left by another field. A text row keeps focus so its own
                    // field can be tapped.
                    if (def.editor !is ArchiveFieldEditor.Text) focusManager.clearFocus()
                    onClick()
                }
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = def.key,
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            Spacer(Modifier.weight(1f))
            when (def.editor) {
                is ArchiveFieldEditor.Text -> {
                    // The nickname row is recognised only by this exact key string. It is the only
                    // row that shows sanitized text.
                    val isNickname = def.key == "当前称呼"
                    val hostText = remember { mutableStateOf(text) }
                    // Non-nickname rows resync the local state whenever the incoming text changes.
                    // The nickname row never resyncs here, so the state keeps what the typing
                    // handler last stored.
                    if (!isNickname && hostText.value != text) hostText.value = text
                    // For the nickname the field shows NicknameRule.sanitize(text), not the raw
                    // text, so the shown value can differ from what is stored.
                    BasicTextField(
                        value = if (isNickname) NicknameRule.sanitize(text) else text,
                        onValueChange = { raw -> onFieldTextChanged(isNickname, onTextChange, hostText, raw) },
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = Color.White.copy(alpha = 0.6f),
                            textAlign = TextAlign.End,
                        ),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        modifier = Modifier.width(160.dp),
                    )
                }
                is ArchiveFieldEditor.Options -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // An empty selection shows the field's default value instead of a blank.
                        Text(
                            text = text.ifEmpty { def.defaultValue },
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.White.copy(alpha = 0.6f),
                        )
                        Text(
                            text = "›",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 15.sp,
                            modifier = Modifier.graphicsLayer { rotationZ = if (expanded) 90f else 0f },
                        )
                    }
                }
                is ArchiveFieldEditor.Duration -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A missing duration and an empty display both fall back to the default
                        // value.
                        Text(
                            text = (value?.display ?: "").ifEmpty { def.defaultValue },
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.White.copy(alpha = 0.6f),
                        )
                        Text(
                            text = "›",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 15.sp,
                            modifier = Modifier.graphicsLayer { rotationZ = if (expanded) 90f else 0f },
                        )
                    }
                }
            }
        }
        // Chips appear only for an expanded Options row. Expanding any other editor type shows
        // nothing here.
        if (expanded && def.editor is ArchiveFieldEditor.Options) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(bottom = 14.dp),
            ) {
                for (opt in def.editor.choices) {
                    // Selection is plain string equality with the current text. If the text
                    // matches no choice, including when it is empty and the default is shown, no
                    // chip is highlighted.
                    val selected = opt == text
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (selected) Color.Black.copy(alpha = 0.41f)
                                else Color.White.copy(alpha = 0.08f),
                            )
                            .clickable { onOptionSelect(opt) }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = opt,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White,
                        )
                    }
                }
                // Pushes the chips to the start of the row instead of spreading them.
                Spacer(Modifier.weight(1f))
            }
        }
        // The duration editor needs a non-null value. An expanded Duration row with no value shows
        // only its header.
        if (expanded && def.editor is ArchiveFieldEditor.Duration && value != null) {
            // The number shown is the stored day count expressed in the current unit. For example,
            // 14 days with a unit of 7 days per unit gives "2".
            val valueText = (value.days / value.unit.daysPerUnit).toString()
            // Keyed on both the shown number and the raw day count. Any outside change to the
            // duration resets the edited text, while typing that doesn't change the value keeps
            // the raw input.
            val num = remember(valueText, value.days) { mutableStateOf(valueText) }
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(bottom = 14.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "数值",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.6f),
                    )
                    Box(
                        modifier = Modifier
                            .width(100.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.08f))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        BasicTextField(
                            value = num.value,
                            onValueChange = { txt -> onDurationTextChanged(value, onDurationChange, num, txt) },
                            textStyle = MaterialTheme.typography.titleMedium.copy(color = Color.White),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every TimeUnit entry gets a chip in declaration order. The highlighted one
                    // is the unit of the current value, not the one last tapped.
                    for (unit in TimeUnit.entries) {
                        val selected = unit == value.unit
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(
                                    if (selected) Color.Black.copy(alpha = 0.41f)
                                    else Color.White.copy(alpha = 0.08f),
                                )
                                .clickable { selectTimeUnit(onDurationChange, value, unit) }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = unit.label,
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White,
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
