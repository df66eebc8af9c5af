package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.R
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.profile.data.Gender
import com.torsabex.emonote.feature.profile.data.OnboardingData
import com.torsabex.emonote.feature.profile.data.RelationshipStatus

@Composable
internal fun GenderItem(
    gender: Gender,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // 选中为白色，未选中为 termsBase；图标与文字同色
    val color = if (selected) Color.White else AppColor.termsBase
    // Any gender other than MALE falls through to the female icons. The solid icon variant marks
    // the selected state.
    val iconRes = when {
        gender == Gender.MALE && selected -> R.drawable.ic_male_solid
        gender == Gender.MALE -> R.drawable.ic_male
        gender == Gender.FEMALE && selected -> R.drawable.ic_female_solid
        else -> R.drawable.ic_female
    }
    // Setting indication to null removes the ripple on tap. The selection is shown only by the
    // colour and the solid icon.
    Column(
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The icon has no content description because the label text below already names the
        // gender.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            colorFilter = ColorFilter.tint(color)
        )
        Text(text = gender.label, fontSize = 19.sp, fontWeight = FontWeight.Bold, color = color)
    }
}

@Composable
internal fun Step2(data: OnboardingData, form: OnboardingFormState, onNone: () -> Unit) {
    val hasStatus = data.relationshipStatus != null
    // The onNext lambda is remembered with data as a key, so it is rebuilt when the status
    // changes. Without that key it would keep reading the first selection. Next stays disabled
    // until a status is picked.
    Scaffold(
        step = 2, title = "你目前的感情状态是？", showBack = true,
        nextEnabled = hasStatus, onBack = remember(form) { { form.back() } },
        onNext = remember(data, form, onNone) {
            {
                // Choosing NONE leaves the normal step sequence through onNone instead of
                // advancing the form. Every other status, and the null case, goes to form.next().
                when (data.relationshipStatus) {
                    RelationshipStatus.NONE -> {
                        onNone()
                    }

                    else -> {
                        form.next()
                    }
                }
            }
        }
    ) {
        Column(
            modifier = Modifier.fillMaxSize().widthIn(max = 300.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(30.dp)
        ) {
            // Equal-weight spacers above and below centre the option cards vertically.
            Spacer(Modifier.weight(1f))
            // One card is drawn per enum entry, in declaration order.
            RelationshipStatus.entries.forEach { status ->
                OptionCard(
                    text = status.label,
                    selected = data.relationshipStatus == status, style = OptionStyle.BORDER,
                    onClick = remember(form, status) { { form.update { it.copy(relationshipStatus = status) } } }
                )
            }
            Spacer(Modifier.weight(1f))
        }
    }
}
