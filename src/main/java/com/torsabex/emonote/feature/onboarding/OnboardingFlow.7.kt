package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.profile.data.DurationInput
import com.torsabex.emonote.feature.profile.data.TimeUnit

// A labelled duration input with a unit button that opens a unit picker popup.
@Composable
internal fun DurationField(
    label: String,
    duration: DurationInput,
    openValue: String?,
    onOpenChange: (String?) -> Unit,
    onChange: (DurationInput) -> Unit,
) {
    // Only one picker can be open at a time: the parent holds a single openValue, and this field's
    // popup shows only when that value equals its own label. Two fields sharing a label would open
    // and close together.
    val isOpen = openValue == label
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = AppColor.termsBase, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .width(161.dp)
                    .height(42.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(AppColor.phoneButtonFill)
                    .border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The hint sits in the same centered Box underneath the text field and shows only
                // while the value is empty, so it disappears as soon as the first character is
                // typed.
                if (duration.value.isEmpty()) {
                    Text(
                        text = "请输入",
                        color = AppColor.termsBase,
                        fontSize = 19.sp,
                    )
                }
                // The field forwards every edit, including an empty string. The Number keyboard
                // only suggests digits, so callers must still handle text that is not a valid
                // number.
                BasicTextField(
                    value = duration.value,
                    onValueChange = { text ->
                        onChange(duration.copy(value = text))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 19.sp,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                )
            }
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    Modifier
                        .width(161.dp)
                        .height(42.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(AppColor.phoneButtonFill)
                        .border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(20.dp))
                        .clickable { onOpenChange(if (isOpen) null else label) }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        duration.unit.label,
                        color = Color.White,
                        fontSize = 15.sp,
                    )
                    // This text fills the width and aligns to the end, so the arrow sits at the
                    // right edge while the unit label stays centered in the same Box.
                    Text(
                        "▾",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                }
                // Wrapping the button and the popup in one TopStart Box anchors the Popup to the
                // button's top-left corner, so the offset is measured from there.
                if (isOpen) {
                    // The offset is in pixels, not dp, so the 130 px drop below the button varies
                    // with screen density.
                    Popup(
                        offset = IntOffset(0, 130),
                        onDismissRequest = { onOpenChange(null) },
                    ) {
                        Column(
                            modifier = Modifier
                                .width(161.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(Color(0xFF2A2A2A))
                                .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
                                .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Every TimeUnit entry is listed in declaration order, and the current
                            // unit gets a dark highlight.
                            TimeUnit.entries.forEach { unit ->
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(36.dp)
                                        .clip(RoundedCornerShape(18.dp))
                                        .background(if (duration.unit == unit) Color.Black.copy(alpha = 0.41f) else Color.Transparent)
                                        .clickable {
                                            // The unit is reported before the picker is closed.
                                            // The copy keeps the typed value, so switching units
                                            // never clears the number.
                                            onChange(duration.copy(unit = unit))
                                            onOpenChange(null)
                                        }
                                        .padding(horizontal = 16.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text(unit.label, color = Color.White, fontSize = 15.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
