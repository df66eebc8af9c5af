/*
 * Renders the account part of a settings screen as a column of rows, reading the phone state to
 * decide whether the phone row reacts to taps and which value it displays. Taps never act
 * directly: each clickable item writes true into one of the three flags passed to the constructor.
 * A second tap while a flag is still true writes the same value, so Compose sees no change and
 * nothing new is triggered.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

/**
 * Settings account section, invoked from AnimatedVisibility content. It never opens dialogs itself;
 * it only sets the shared flags to true, and the owner of those states shows the dialogs and
 * resets them.
 */
internal class AccountSectionContent(
    private val phone: State<String?>,
    private val showBindPhone: MutableState<Boolean>,
    private val confirmSignOut: MutableState<Boolean>,
    private val confirmDeleteAccount: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Built up in steps so clickable is added only in the unbound case; padding is chained
            // after it below, so the tap area includes the row's padding.
            var phoneRowModifier = Modifier.fillMaxWidth()
            // The phone row is only tappable while no phone number is bound yet.
            if (phone.value == null) {
                phoneRowModifier = phoneRowModifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    showBindPhone.value = true
                }
            }
            Row(
                modifier = phoneRowModifier.padding(top = 16.dp, bottom = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "绑定手机号",
                    fontSize = 14.sp,
                    color = Color.White,
                )
                // weight(1f) hands the spacer the Row's leftover width, pushing the trailing value
                // text to the right edge.
                Spacer(modifier = Modifier.width(10.dp).weight(1f))
                Text(
                    phone.value.maskedPhone(),
                    fontSize = 14.sp,
                    color = 0xAAAAAAL.hex(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // This row reads no state and has no clickable, so its trailing text is fixed and taps
            // do nothing.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "关联微信",
                    fontSize = 14.sp,
                    color = Color.White,
                )
                Spacer(modifier = Modifier.width(10.dp).weight(1f))
                Text(
                    "未关联",
                    fontSize = 14.sp,
                    color = 0xAAAAAAL.hex(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "退出登录",
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // Only raises the flag; no confirmation or sign-out work happens here.
                        confirmSignOut.value = true
                    },
                    fontSize = 14.sp,
                    color = Color.White,
                )
                Text(
                    text = "注销账户",
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // Like the sign-out text, this only sets its flag and leaves the follow-up
                        // to whoever observes it.
                        confirmDeleteAccount.value = true
                    },
                    fontSize = 14.sp,
                    color = 0xAAAAAAL.hex(),
                    textDecoration = TextDecoration.Underline,
                )
            }
        }
    }
}
