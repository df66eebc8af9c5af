package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torsabex.emonote.feature.profile.data.OnboardingData

@Composable
internal fun Step3(data: OnboardingData, form: OnboardingFormState) {
    // Next is only enabled once both the partner's gender and the distance are chosen
    val nextEnabled = data.partnerGender != null && data.distance != null
    // Back always stays available on this step; Next calls form.next() but is gated by
    // nextEnabled, so it cannot advance while either answer is null.
    Scaffold(
        step = 3,
        title = "关于TA\n以及你们的距离",
        showBack = true,
        onBack = { form.back() },
        onNext = { form.next() },
        nextEnabled = nextEnabled,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(50.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With spacedBy(50.dp), this spacer gets the 50dp gap below it too, so the first group
            // sits 24 + 50 = 74dp below the column top.
            Spacer(modifier = Modifier.height(24.dp))
            // The order here sets the screen order: partner gender first, then distance status.
            FieldGroup("对方性别") {
                partnerGenderContent(data, form)
            }
            FieldGroup("异地状态") {
                distanceStatusContent(data, form)
            }
        }
    }
}
