/*
 * Builds a four-step onboarding form in Compose. The screens ask for nickname and gender, then
 * relationship status, then the partner's gender and distance, then relationship durations and
 * dominance. One OnboardingFormState, remembered in OnboardingFlow, holds the step index and the
 * OnboardingData. Each step reads the data from it, writes edits through form.update with a copy
 * transform, and moves with form.next or form.back. Each step works out its own nextEnabled gate
 * and passes it to the shared Scaffold, which draws the progress bar, title, content and buttons.
 * Finishing calls OnboardingViewModel.finish with the current data and entry id, either from step
 * 4's confirm button or straight from step 2 when the status is NONE.
 */
package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.R
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.common.NicknameRule
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard
import com.torsabex.emonote.feature.profile.data.DistanceState
import com.torsabex.emonote.feature.profile.data.Dominance
import com.torsabex.emonote.feature.profile.data.DurationInput
import com.torsabex.emonote.feature.profile.data.Gender
import com.torsabex.emonote.feature.profile.data.OnboardingData
import com.torsabex.emonote.feature.profile.data.RelationshipStatus
import com.torsabex.emonote.feature.profile.data.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Module-wide counter that starts at zero; as an AtomicLong, its atomic increment operations hand
 * distinct values to callers on different threads.
 */
internal val nextOnboardingEntryId = AtomicLong(0L)

/**
 * Onboarding entry point: shows the current step and finishes through [model],
 * passing the latest form data and entry id.
 */
@Composable
fun OnboardingFlow(
    onFinish: () -> Unit,
    model: OnboardingViewModel = hiltViewModel(),
) {
    // Kept across recompositions only: remember is not saved instance state, so if the composition
    // is recreated, a fresh OnboardingFormState is built and the earlier answers are lost.
    val form = remember { OnboardingFormState() }
    val state = form.ui
    // Reads the form when invoked, so the data handed over is the current one.
    val finishStable: () -> Unit = remember(model, onFinish) {
        { model.finish(form.ui.data, form.entryId, onFinish) }
    }
    // The step index here is zero-based, while each step passes a one-based number to Scaffold for
    // the progress bar. Any index other than 0, 1 or 2, including negative ones, falls through to
    // Step4.
    when (state.step) {
        0 -> Step1(state.data, form)
        // Step2 receives the finish callback, so choosing NONE as the relationship status ends
        // onboarding here instead of advancing to steps 3 and 4.
        1 -> Step2(state.data, form, finishStable)
        2 -> Step3(state.data, form)
        else -> Step4(state.data, form, finishStable)
    }
}

/* --- Step 1: 个性化 --- */

@Composable
private fun Step1(data: OnboardingData, form: OnboardingFormState) {
    // Both conditions must hold. For example, a valid nickname with no gender chosen leaves Next
    // grey and unclickable, because Scaffold passes nextEnabled to PrimaryButton.
    val nextEnabled = NicknameRule.isValid(data.nickname) && data.selfGender != null

    // No showBack here, so the first step has no back control; onBack stays null.
    Scaffold(
        step = 1, title = "欢迎来到EmoNote\n我们该如何称呼你？",
        onNext = { form.next() }, nextEnabled = nextEnabled
    ) {

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Together with the weighted spacer below, this splits the free height evenly and
            // centres the content block vertically.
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
                    // Each item only ever sets its own gender. Tapping the already selected one
                    // writes the same value again, so a gender cannot be cleared once chosen.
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
                    // Every edit goes through NicknameRule.sanitize before it reaches the state.
                    // The field therefore shows the sanitised text, and the nextEnabled check
                    // above sees the same value the user sees.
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

@Composable
private fun GenderItem(
    gender: Gender,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // 选中为白色，未选中为 termsBase；图标与文字同色
    val color = if (selected) Color.White else AppColor.termsBase
    // The filled icon marks the selected gender. The else branch covers an unselected FEMALE and
    // any other Gender value, all of which get the outlined female icon.
    val iconRes = when {
        gender == Gender.MALE && selected -> R.drawable.ic_male_solid
        gender == Gender.MALE -> R.drawable.ic_male
        gender == Gender.FEMALE && selected -> R.drawable.ic_female_solid
        else -> R.drawable.ic_female
    }
    // indication = null turns off the ripple, so the colour and icon swap is the only visual
    // response to a tap.
    Column(
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The tint recolours the whole drawable to the same colour as the label, whatever colours
        // the icon resource has.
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
private fun Step2(data: OnboardingData, form: OnboardingFormState, onNone: () -> Unit) {
    // Next stays disabled until some status is picked; there is no default selection.
    val hasStatus = data.relationshipStatus != null
    Scaffold(
        step = 2, title = "你目前的感情状态是？", showBack = true,
        nextEnabled = hasStatus, onBack = remember(form) { { form.back() } },
        onNext = remember(data, form, onNone) {
            {
                when (data.relationshipStatus) {
                    // NONE skips steps 3 and 4 entirely and hands the current form data to the
                    // finish callback.
                    RelationshipStatus.NONE -> {
                        onNone()
                    }

                    else -> {
                        // Every status other than NONE moves to step 3; the null case cannot reach
                        // here because Next is disabled without a status.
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
            Spacer(Modifier.weight(1f))
            // One card per RelationshipStatus entry, in declaration order. BORDER style shows the
            // selected card with a 2dp white border instead of a white fill.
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

@Composable
private fun Step3(data: OnboardingData, form: OnboardingFormState) {
    // Next is only enabled once both the partner's gender and the distance are chosen
    val nextEnabled = data.partnerGender != null && data.distance != null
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
            // Arrangement.spacedBy adds the 50dp gap after this spacer too, so the first
            // FieldGroup begins 74dp below the top of the content area, and the second begins 50dp
            // below the first.
            Spacer(modifier = Modifier.height(24.dp))
            FieldGroup("对方性别") {
                partnerGenderContent(data, form)
            }
            FieldGroup("异地状态") {
                distanceStatusContent(data, form)
            }
        }
    }
}

// Step 4：交往细节 + 主导关系
@Composable
private fun Step4(
    data: OnboardingData,
    form: OnboardingFormState,
    onNext: () -> Unit,
) {
    // Which duration picker is currently expanded, shared by all fields of this step
    var openField by remember { mutableStateOf<String?>(null) }

    // The gate is checked top down. For example, status CRUSH with crushKnown "3" and
    // crushAffection "  " fails, because isFilled trims the second value to empty. A missing
    // dominance fails every case before the status is looked at.
    val canProceed = when {
        data.dominance == null -> false
        data.relationshipStatus == null -> false
        // NONE needs only a dominance choice here; the usual flow for NONE finishes from step 2
        // anyway.
        data.relationshipStatus == RelationshipStatus.NONE -> true
        data.relationshipStatus == RelationshipStatus.CRUSH ->
            isFilled(data.crushKnown) && isFilled(data.crushAffection)
        // hasIssue is a nullable Boolean. Answering "no" (false) counts as filled; only an
        // unanswered null blocks.
        data.relationshipStatus == RelationshipStatus.IN_LOVE ->
            isFilled(data.dating) && data.hasIssue != null
        // A broken-up relationship needs both the dating duration and the time since the breakup.
        data.relationshipStatus == RelationshipStatus.BROKEN_UP ->
            isFilled(data.dating) && isFilled(data.breakup)
        else -> false
    }

    // onNext is the flow's finish callback, so "确认" submits the whole form rather than advancing a
    // step.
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
                // Only the fields for the chosen status are composed; for NONE or null, just the
                // dominance cards below appear.
                when (data.relationshipStatus) {
                    RelationshipStatus.CRUSH -> {
                        // Each DurationField receives the shared openField and a setter for it,
                        // and uses its label as its identity. Opening one picker therefore closes
                        // any other on this step.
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
                        // IN_LOVE and BROKEN_UP both write data.dating, so switching between these
                        // statuses on step 2 keeps the dating duration already entered.
                        DurationField(
                            label = "我们交往：",
                            duration = data.dating,
                            openValue = openField,
                            onOpenChange = { value -> openField = value },
                            onChange = { v -> form.update { it.copy(dating = v) } },
                        )
                        // The answer is written straight to hasIssue, which the IN_LOVE branch of
                        // canProceed checks.
                        YesNoRow(
                            text = "在关系中是否有一直被困扰的问题",
                            answer = data.hasIssue,
                            onAnswer = { v -> form.update { it.copy(hasIssue = v) } },
                        )
                    }

                    RelationshipStatus.BROKEN_UP -> {
                        // This reuses the label "我们交往：" from the IN_LOVE branch. Only one of the
                        // two branches is composed at a time, so their open states never collide.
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
                    // These cards use the default FILL style, so the selected dominance shows as a
                    // white card with black text.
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

private fun step4Value(state: MutableState<String>): String = state.value

/**
 * Trimming means a value made only of spaces counts as empty. Any other text, digits or not,
 * counts as filled.
 */
private fun isFilled(input: DurationInput): Boolean = input.value.trim().isNotEmpty()

/**
 * A null answer shows both pills unselected. Once tapped, the answer can only switch between true
 * and false, never back to null.
 */
@Composable
private fun YesNoRow(text: String, answer: Boolean?, onAnswer: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = AppColor.termsBase)
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            YesNoPill("有", selected = answer == true) { onAnswer(true) }
            YesNoPill("无", selected = answer == false) { onAnswer(false) }
        }
    }
}

@Composable
private fun YesNoPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // The fixed 161dp width matches the duration boxes, so two pills and the 20dp gap line up with
    // the DurationField row.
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
private fun partnerGenderContent(data: OnboardingData, form: OnboardingFormState) {
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        // One pill per Gender entry. Each tap overwrites partnerGender, so exactly one stays
        // selected once the user has chosen.
        Gender.entries.forEach { g ->
            YesNoPill(g.label, selected = data.partnerGender == g) { form.update { it.copy(partnerGender = g) } }
        }
    }
}

/** Step 3: same city or long distance as two pills. */
@Composable
private fun distanceStatusContent(data: OnboardingData, form: OnboardingFormState) {
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        // Same pattern as the gender row, writing distance, which Step3's gate also requires.
        DistanceState.entries.forEach { d ->
            YesNoPill(d.label, selected = data.distance == d) { form.update { it.copy(distance = d) } }
        }
    }
}

// A labelled duration input with a unit button that opens a unit picker popup.
@Composable
private fun DurationField(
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
                // The placeholder sits beneath the transparent text field in the same Box. It
                // disappears after any character, even a space, although isFilled would still
                // treat that space as empty.
                if (duration.value.isEmpty()) {
                    Text(
                        text = "请输入",
                        color = AppColor.termsBase,
                        fontSize = 19.sp,
                    )
                }
                // Typed text is passed on as it is, with only the value replaced in the copy, so
                // the chosen unit is kept. KeyboardType.Number only selects the soft keyboard
                // layout.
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
            // Wrapping the unit button in its own Box anchors the Popup to this button's top-left
            // corner.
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
                    // The unit label is centred, while the full-width, end-aligned arrow text
                    // overlaps it and pushes the arrow to the right edge.
                    Text(
                        duration.unit.label,
                        color = Color.White,
                        fontSize = 15.sp,
                    )
                    Text(
                        "▾",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                }
                if (isOpen) {
                    // Popup offsets are IntOffset values in pixels, not dp, so the 130 puts the
                    // list a different visual distance below the button on screens of different
                    // density.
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
                            // Lists every TimeUnit entry; the unit already in duration gets the
                            // dark highlight.
                            TimeUnit.entries.forEach { unit ->
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(36.dp)
                                        .clip(RoundedCornerShape(18.dp))
                                        .background(if (duration.unit == unit) Color.Black.copy(alpha = 0.41f) else Color.Transparent)
                                        .clickable {
                                            // The new unit is written first, then the picker is
                                            // closed, so one tap both selects and dismisses.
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

@Composable
internal fun OptionCard(
    text: String,
    selected: Boolean,
    style: OptionStyle = OptionStyle.FILL,
    onClick: () -> Unit,
) {
    // The four values follow from style and selection. FILL selected gives a white fill, black
    // text and a 0.2dp grey border. BORDER selected keeps the dark fill and white text and adds a
    // 2dp white border. Any unselected card looks the same in both styles.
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

    // The full-width, 70dp card is clickable with the default ripple, unlike GenderItem.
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
private fun FieldGroup(
    label: String,
    content: @Composable () -> Unit,
) {
    // Places a grey label 15dp above whatever content the caller supplies; it is used by Step3 and
    // by the unit-card DurationField.
    Column(
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, color = AppColor.termsBase, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Emits two siblings into the caller's layout, the text Box and a 1dp underline. The underline
 * ends up below the field only because the callers place it in a Column; in Step1 that Column's
 * 10dp spacing is also the gap.
 */
@Composable
private fun UnderlineField(value: String, placeholder: String, centered: Boolean, onValueChange: (String) -> Unit) {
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
// Named apart on the JVM: the picker DurationField above takes parameters of the same erased types.
@Composable
@JvmName("UnitCardDurationField")
fun DurationField(
    label: String,
    input: DurationInput,
    unitLabel: String,
    onInputChange: (DurationInput) -> Unit,
    onUnitChange: (String?) -> Unit,
) {
    // Unlike the picker version, this variant keeps no open state. It shows a single unit card
    // whose selection the caller controls through onUnitChange.
    FieldGroup(label) {
        Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
            UnderlineField(input.value, "0", true) { newValue ->
                // Only digits are kept from the typed text
                val digits = newValue.filter { it.isDigit() }
                // For example, typing "12a3" passes "123". copy with one positional argument
                // replaces only the first constructor property of DurationInput and keeps the
                // rest.
                onInputChange(input.copy(digits))
            }
            // Selection is decided by comparing labels, so the card counts as selected when the
            // input's current unit has the same label as unitLabel.
            val selected = input.unit.label == unitLabel
            OptionCard(unitLabel, selected, OptionStyle.BORDER) {
                // Tapping the selected option clears it
                onUnitChange(if (selected) null else unitLabel)
            }
        }
    }
}

// Onboarding step layout: a column with a progress bar, a title, a content slot
// and a bottom row with back and next buttons.
@Composable
private fun Scaffold(
    step: Int,
    title: String,
    showBack: Boolean = false,
    nextLabel: String = "下一步",
    nextEnabled: Boolean = true,
    busy: Boolean = true,
    onBack: (() -> Unit)? = null,
    onNext: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The system-bar paddings keep content clear of the status and navigation bars before the
    // 29.5dp side margin is applied. The background is drawn first, so it still fills behind the
    // bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColor.loginBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 29.5.dp)
            .swipeDownDismissesKeyboard(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Progress bar: filled to step / 4 of the track width
        Box(
            Modifier
                .padding(top = 15.dp)
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(2.5.dp))
                .background(Color(0xFF383838))
        ) {
            // The fill fraction is step / 4f: step 1 fills 25%, step 3 fills 75%, and step 4 fills
            // the whole track. The division is done in floats, so step 1 does not round down to an
            // empty bar.
            Box(
                Modifier
                    .fillMaxWidth(step / 4f)
                    .height(5.dp)
                    .clip(RoundedCornerShape(2.5.dp))
                    .background(AppColor.textOnDark)
            )
        }
        Text(title, modifier = Modifier.padding(top = 24.dp), color = Color.White, fontSize = 32.sp, lineHeight = 44.sp, fontWeight = FontWeight.Black)
        // weight(1f) gives the content all height left after the bar, title and button row, which
        // keeps the buttons pinned to the bottom.
        Box(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) { content() }
        Row(Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            // With showBack true but onBack null, the back text is still shown, but tapping it
            // does nothing.
            if (showBack) Text("上一步", color = AppColor.termsBase, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { onBack?.invoke() })
            Spacer(Modifier.weight(1f))
            // The step's own check (nextEnabled) decides whether Next is white and clickable.
            PrimaryButton(nextLabel, showArrow = nextEnabled, selected = nextEnabled, onClick = onNext)
        }
    }
}

// Pill-shaped call-to-action button; it is only clickable while selected.
@Composable
private fun PrimaryButton(
    text: String,
    showArrow: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    val modifier = Modifier
        .width(150.dp)
        .height(50.dp)
    val shape = RoundedCornerShape(25.dp)

    // clickable(enabled = selected) ignores taps while the button is disabled. The disabled look,
    // with a dark fill, a 0.2dp border and textOnDark text, is the only cue that the step's gate
    // has not been met.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) Color.White else AppColor.phoneButtonFill)
            .border(
                width = if (selected) 0.dp else 0.2.dp,
                color = AppColor.phoneButtonBorder,
                shape = shape
            )
            .clickable(enabled = selected, onClick = { onClick() }),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = text,
                color = if (selected) Color.Black else AppColor.textOnDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // Scaffold passes nextEnabled for both showArrow and selected, so the arrow appears
            // only when the button can be pressed.
            if (showArrow) {
                Text(
                    text = "\u2192",
                    color = if (selected) Color.Black else AppColor.textOnDark,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

}
