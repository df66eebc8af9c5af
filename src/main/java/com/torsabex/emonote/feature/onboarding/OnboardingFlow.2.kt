package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torsabex.emonote.feature.common.NicknameRule
import com.torsabex.emonote.feature.profile.data.Gender
import com.torsabex.emonote.feature.profile.data.OnboardingData

/* --- Step 1: 个性化 --- */

@Composable
internal fun Step1(data: OnboardingData, form: OnboardingFormState) {
    // Next stays disabled until the nickname passes NicknameRule.isValid and a gender is chosen; a
    // null selfGender blocks it even when the nickname is valid.
    val nextEnabled = NicknameRule.isValid(data.nickname) && data.selfGender != null

    Scaffold(
        step = 1, title = "欢迎来到EmoNote\n我们该如何称呼你？",
        onNext = { form.next() }, nextEnabled = nextEnabled
    ) {

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The two equal-weight spacers split the free height evenly, so the content block is
            // vertically centred before the -56dp offset lifts it; offset moves drawing only, not
            // the space it takes.
            Spacer(Modifier.weight(1f))

            // Content block (manual layout with precise offsets)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-56).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(102.dp)
            ) {

                // Gender
                Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
                    // Selection is derived from data.selfGender, so at most one item is shown
                    // selected, and tapping one replaces the other through form.update.
                    GenderItem(
                        selected = data.selfGender == Gender.MALE,
                        gender = Gender.MALE,
                        onClick = { form.update { it.copy(selfGender = Gender.MALE) } }
                    )
                    GenderItem(
                        selected = data.selfGender == Gender.FEMALE,
                        gender = Gender.FEMALE,
                        onClick = { form.update { it.copy(selfGender = Gender.FEMALE) } }
                    )
                }

                // Nickname input
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    UnderlineField(
                        value = data.nickname,
                        placeholder = "你可以叫我…(6字内中文)",
                        centered = true,
                        onValueChange = { v -> form.update { it.copy(nickname = NicknameRule.sanitize(v)) } }
                    )
                }
            }

            Spacer(Modifier.weight(1f))
        }
    }
        }
