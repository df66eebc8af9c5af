/*
 * Shows the sign-up invite code page and finishes it through onDone, either after the server
 * accepts a typed code, at once when the trimmed code is empty, or when the user skips. All of
 * this lives in remembered local state: the typed text, a submitting flag for the button label, an
 * error message, and two guards against a second action. Confirm and skip both take the atomic
 * actionInFlight flag first; only a refused code from model.bind releases it and clears the error
 * path's state so the user can try again.
 */
package com.torsabex.emonote.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.R
import com.torsabex.emonote.designsystem.AppColor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Invite code entry page shown during sign-up; the code can be submitted or skipped.
 */
@Composable
fun InviteCodeEntryScreen(
    onDone: () -> Unit,
    model: InviteEntryViewModel = hiltViewModel(),
) {
    // Holds the text exactly as typed; trimming happens only on submit, so a field holding only
    // spaces hides the placeholder yet is treated as empty and finishes the screen like skip.
    var inviteCode by remember { mutableStateOf("") }
    // Only changes the confirm label; it is set once a non-empty code is sent and cleared only by
    // the error callback.
    var isSubmitting by remember { mutableStateOf(false) }
    // Disables both clickables through recomposition, which lags behind a fast second tap;
    // actionInFlight covers that gap, and both are always set and cleared together.
    var actionClicked by remember { mutableStateOf(false) }
    // The server's refusal of a submitted code, shown under the field.
    var bindError by remember { mutableStateOf<String?>(null) }
    // Lets only the first of confirm/skip go through.
    val actionInFlight = remember { AtomicBoolean(false) }

    // imePadding comes before verticalScroll so the scroll viewport shrinks above the keyboard;
    // the paddings after verticalScroll apply inside the scrolled content.
    val screenModifier = Modifier
        .fillMaxSize()
        .background(AppColor.loginBackground)
        .imePadding()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 51.dp)
        .padding(top = 100.dp, bottom = 60.dp)

    // Clipping before background makes the fill follow the shape; a 25.dp radius on a 50.dp height
    // gives fully round ends, and the border repeats that radius.
    val confirmModifier = Modifier
        .fillMaxWidth()
        .height(50.dp)
        .clip(RoundedCornerShape(25.dp))
        .background(AppColor.phoneButtonFill)
        .border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(25.dp))
    // Passed with indication = null, so taps show no ripple.
    val confirmInteraction = remember { MutableInteractionSource() }

    val skipInteraction = remember { MutableInteractionSource() }

    // The 1.dp underline drawn beneath the text field, not the field itself.
    val underlineModifier = Modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(AppColor.phoneButtonBorder)

    fun submitAndDone() {
        // compareAndSet succeeds only for the first caller while the flag is false; a double tap
        // before recomposition returns here with no effect.
        if (!actionInFlight.compareAndSet(false, true)) return
        // Disables both clickables on the next recomposition; the atomic flag is reset only when
        // the server refuses the code, so confirm and skip come back for another try.
        actionClicked = true
        // Clears a previous refusal so its message does not linger during the new attempt.
        bindError = null

        // For example "  AB12 " is sent as "AB12", and "   " becomes "" and takes the branch
        // below.
        val code = inviteCode.trim()
        if (code.isEmpty()) {
            // An empty code finishes without calling the model; the flag stays set, so neither
            // button can fire again.
            onDone()
            return
        }

        // The label switches to the submitting text only when a server request is actually made.
        isSubmitting = true
        // onDone runs only from this callback; a refused code shows its message and the screen
        // stays open with the buttons enabled again.
        model.bind(
            code,
            onError = { message ->
                bindError = message
                isSubmitting = false
                actionClicked = false
                actionInFlight.set(false)
            },
        ) {
            // On success no state is reset; the flag stays set and both actions stay disabled
            // while the screen leaves.
            onDone()
        }
    }

    Column(
        modifier = screenModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tint paints the logo white whatever colors the drawable holds.
            Image(
                painter = painterResource(R.drawable.logo_emonote),
                contentDescription = "EmoNote",
                modifier = Modifier.size(64.dp, 70.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
            Text("EmoNote", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
            Text("魔镜日记", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }

        Spacer(modifier = Modifier.height(44.dp))
        Text("填写邀请码，获得专属福利", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)

        Spacer(modifier = Modifier.height(64.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The placeholder sits in the same centered Box beneath the field and disappears
                // with the first typed character, including a space.
                if (inviteCode.isEmpty()) {
                    Text("请输入邀请码", color = AppColor.termsBase, fontSize = 16.sp)
                }
                BasicTextField(
                    value = inviteCode,
                    onValueChange = { inviteCode = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                )
            }
            Box(modifier = underlineModifier)
            // Shown only while a refusal message is held; submitAndDone clears it at the start of
            // each attempt.
            bindError?.let {
                Text(it, color = Color(0xFFE5484D), fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
        }

        Spacer(modifier = Modifier.height(64.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "*此项仅限首次注册阶段填写，跳过后无法再次填写",
                color = AppColor.termsBase,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )

            // Enabled only while actionClicked is false, so it is off from the first accepted tap
            // until a refusal.
            Box(
                modifier = confirmModifier
                    .clickable(
                        interactionSource = confirmInteraction,
                        indication = null,
                        enabled = !actionClicked,
                        onClick = { submitAndDone() },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the submitting text from the moment a non-empty code is sent until the
                // request fails.
                Text(if (isSubmitting) "提交中..." else "确认", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            // Skip shares the atomic flag with confirm, so while either runs the other does
            // nothing; per the note above, skipping ends the one chance to enter a code.
            Text(
                "跳过",
                modifier = Modifier
                    .clickable(
                        interactionSource = skipInteraction,
                        indication = null,
                        enabled = !actionClicked,
                        onClick = {
                            if (actionInFlight.compareAndSet(false, true)) {
                                actionClicked = true
                                // Skipping leaves any typed text unsent; the model is never called
                                // on this path.
                                onDone()
                            }
                        },
                    ),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}
