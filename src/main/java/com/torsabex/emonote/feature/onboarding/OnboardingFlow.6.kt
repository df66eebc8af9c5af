package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.profile.data.DistanceState
import com.torsabex.emonote.feature.profile.data.DurationInput
import com.torsabex.emonote.feature.profile.data.Gender
import com.torsabex.emonote.feature.profile.data.OnboardingData

private fun step4Value(state: MutableState<String>): String = state.value

/**
 * Whitespace-only input counts as not filled, because the value is trimmed before the emptiness
 * check.
 */
internal fun isFilled(input: DurationInput): Boolean = input.value.trim().isNotEmpty()

@Composable
internal fun YesNoRow(text: String, answer: Boolean?, onAnswer: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = AppColor.termsBase)
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // The pill shows as selected only when answer equals this pill's value, so a null
            // answer leaves both pills unselected until the user taps one.
            YesNoPill("有", selected = answer == true) { onAnswer(true) }
            YesNoPill("无", selected = answer == false) { onAnswer(false) }
        }
    }
}

@Composable
private fun YesNoPill(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(161.dp)
            .height(42.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) Color.White else AppColor.phoneButtonFill)
            .border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, fontSize = 19.sp, color = if (selected) Color.Black else Color.White)
    }
}

/** Step 3: the partner's gender as two pills; tapping one replaces the other. */
@Composable
internal fun partnerGenderContent(data: OnboardingData, form: OnboardingFormState) {
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        Gender.entries.forEach { g ->
            YesNoPill(g.label, selected = data.partnerGender == g) { form.update { it.copy(partnerGender = g) } }
        }
    }
}

/** Step 3: same city or long distance as two pills. */
@Composable
internal fun distanceStatusContent(data: OnboardingData, form: OnboardingFormState) {
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        DistanceState.entries.forEach { d ->
            YesNoPill(d.label, selected = data.distance == d) { form.update { it.copy(distance = d) } }
        }
    }
}
