package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.profile.data.Dominance
import com.torsabex.emonote.feature.profile.data.OnboardingData
import com.torsabex.emonote.feature.profile.data.RelationshipStatus

// Step 4：交往细节 + 主导关系
@Composable
internal fun Step4(
    data: OnboardingData,
    form: OnboardingFormState,
    onNext: () -> Unit,
) {
    // Which duration picker is currently expanded, shared by all fields of this step
    var openField by remember { mutableStateOf<String?>(null) }

    // Dominance must always be chosen. Status NONE needs nothing else, and any status not listed
    // below keeps the button disabled.
    val canProceed = when {
        data.dominance == null -> false
        data.relationshipStatus == null -> false
        data.relationshipStatus == RelationshipStatus.NONE -> true
        data.relationshipStatus == RelationshipStatus.CRUSH ->
            isFilled(data.crushKnown) && isFilled(data.crushAffection)
        // For IN_LOVE, hasIssue is checked only for null, so an explicit "no" (false) still counts
        // as answered.
        data.relationshipStatus == RelationshipStatus.IN_LOVE ->
            isFilled(data.dating) && data.hasIssue != null
        data.relationshipStatus == RelationshipStatus.BROKEN_UP ->
            isFilled(data.dating) && isFilled(data.breakup)
        else -> false
    }

    // Skip is hidden, so this step can only be left by going back or confirming once canProceed
    // holds.
    Scaffold(
        step = 4,
        title = "更深层的关系细节",
        showBack = true,
        nextLabel = "确认",
        nextEnabled = canProceed,
        onBack = form::back,
        onNext = onNext,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "让我们读懂你的处境",
                modifier = Modifier.padding(top = 4.dp),
                color = AppColor.termsBase,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Column(
                modifier = Modifier.padding(top = 28.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Fields shown here must match the canProceed rules above. Adding a status means
                // adding a branch in both places, or the step can't be completed.
                when (data.relationshipStatus) {
                    RelationshipStatus.CRUSH -> {
                        // All duration fields share openField through openValue/onOpenChange.
                        // Opening one picker changes the shared value, so the others are expected
                        // to close and only one stays expanded.
                        DurationField(
                            label = "我已认识：",
                            duration = data.crushKnown,
                            openValue = openField,
                            onOpenChange = { value -> openField = value },
                            onChange = { v -> form.update { it.copy(crushKnown = v) } },
                        )
                        DurationField(
                            label = "我对Ta产生好感：",
                            duration = data.crushAffection,
                            openValue = openField,
                            onOpenChange = { value -> openField = value },
                            onChange = { v -> form.update { it.copy(crushAffection = v) } },
                        )
                    }

                    RelationshipStatus.IN_LOVE -> {
                        DurationField(
                            label = "我们交往：",
                            duration = data.dating,
                            openValue = openField,
                            onOpenChange = { value -> openField = value },
                            onChange = { v -> form.update { it.copy(dating = v) } },
                        )
                        YesNoRow(
                            text = "在关系中是否有一直被困扰的问题",
                            answer = data.hasIssue,
                            onAnswer = { v -> form.update { it.copy(hasIssue = v) } },
                        )
                    }

                    RelationshipStatus.BROKEN_UP -> {
                        // IN_LOVE and BROKEN_UP both write to data.dating. Switching between them
                        // keeps the value already entered, while CRUSH uses separate fields.
                        DurationField(
                            label = "我们交往：",
                            duration = data.dating,
                            openValue = openField,
                            onOpenChange = { value -> openField = value },
                            onChange = { v -> form.update { it.copy(dating = v) } },
                        )
                        DurationField(
                            label = "我们分手：",
                            duration = data.breakup,
                            openValue = openField,
                            onOpenChange = { value -> openField = value },
                            onChange = { v -> form.update { it.copy(breakup = v) } },
                        )
                    }

                    else -> Unit
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "主导位置",
                        color = AppColor.termsBase,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // One card is drawn per Dominance entry in declaration order. A newly added
                    // entry shows up here with no change to this code.
                    Dominance.entries.forEach { d ->
                        OptionCard(
                            text = d.label,
                            selected = data.dominance == d,
                            onClick = { form.update { it.copy(dominance = d) } }
                        )
                    }
                }
            }
        }
    }
}
