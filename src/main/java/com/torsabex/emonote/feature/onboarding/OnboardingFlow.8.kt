package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.profile.data.DurationInput

@Composable
internal fun OptionCard(
    text: String,
    selected: Boolean,
    style: OptionStyle = OptionStyle.FILL,
    onClick: () -> Unit,
) {
    // FILL marks selection by turning the card white with black text; BORDER keeps the fill and
    // thickens the border to 2.dp white instead.
    val containerColor = when {
        style == OptionStyle.FILL && selected -> Color.White
        else -> AppColor.phoneButtonFill
    }
    val textColor = when {
        style == OptionStyle.FILL && selected -> Color.Black
        else -> Color.White
    }
    val borderColor = when {
        style == OptionStyle.BORDER && selected -> Color.White
        else -> AppColor.phoneButtonBorder
    }
    val borderWidth = when {
        style == OptionStyle.BORDER && selected -> 2.dp
        else -> 0.2.dp
    }

    // clip comes before background so the fill takes the 20.dp rounded corners; the border gets
    // the same shape to match.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(containerColor)
            .border(borderWidth, borderColor, RoundedCornerShape(20.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun FieldGroup(
    label: String,
    content: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, color = AppColor.termsBase, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
internal fun UnderlineField(value: String, placeholder: String, centered: Boolean, onValueChange: (String) -> Unit) {
    // The placeholder and the text field overlap in one Box; the placeholder shows only while the
    // value is empty.
    Box(contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart) {
        if (value.isEmpty()) {
            Text(placeholder, color = AppColor.termsBase, fontSize = 16.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = androidx.compose.ui.text.TextStyle(
                color = Color.White,
                fontSize = 16.sp,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start
            ),
            singleLine = true,
            cursorBrush = SolidColor(Color.White)
        )
    }
    // Underline drawn below the input
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(AppColor.phoneButtonBorder))
}

/**
 * Shows a digits-only amount over one unit option card; the caller owns both values and updates
 * them through the callbacks.
 */
@Composable
fun DurationField(
    label: String,
    input: DurationInput,
    unitLabel: String,
    onInputChange: (DurationInput) -> Unit,
    onUnitChange: (String?) -> Unit,
) {
    FieldGroup(label) {
        Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
            UnderlineField(input.value, "0", true) { newValue ->
                // Only digits are kept from the typed text
                val digits = newValue.filter { it.isDigit() }
                // Only the filtered digits reach the caller; the field shows input.value, so
                // rejected characters never appear on screen.
                onInputChange(input.copy(digits))
            }
            val selected = input.unit.label == unitLabel
            // Unit toggle: tapping the card already matching input.unit passes null so no unit is
            // chosen, otherwise it passes this card's label; selection is derived from input.unit,
            // not held locally.
            OptionCard(unitLabel, selected, OptionStyle.BORDER) {
                // Tapping the selected option clears it
                onUnitChange(if (selected) null else unitLabel)
            }
        }
    }
}
