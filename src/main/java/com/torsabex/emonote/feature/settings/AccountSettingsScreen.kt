/*
 * Shows a bottom sheet that binds a phone number in two steps: requesting an SMS code for the
 * typed number, then submitting that code. All input, countdown, error and in-flight state lives
 * in remembered locals of PhoneBindSheet, and the network work runs in coroutines launched from
 * click handlers on the composition-scoped scope. Sending succeeds only when vm.sendSms returns
 * true, which starts a 60-second resend lockout. Binding ends in onDone only when vm.bind returns
 * non-null. BindField supplies the shared rounded row that both inputs sit in.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torsabex.emonote.designsystem.hex

import kotlinx.coroutines.launch

/**
 * onDismiss is handed straight to the sheet's dismiss request, while onDone is reached only after
 * a successful bind, so the caller decides whether and how to close the sheet in that case.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneBindSheet(
    vm: AccountViewModel,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; zero means sending is allowed.
    var countdown by remember { mutableStateOf(0) }
    // Null hides the red message line; the send and bind handlers set it on failure, and starting
    // a bind clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // True while a bind request is in flight, which keeps the bind button from firing twice.
    var binding by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on countdown, so each decrement restarts the effect: setting 60 waits a second and
    // sets 59, and so on, until 0, where the effect does nothing and the loop stops.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            kotlinx.coroutines.delay(1000)
            countdown--
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = hex(0x1A1A1A),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 40.dp, vertical = 8.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text(
                "绑定手机号", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
            )

            BindField {
                // The prefix is only drawn here; phone holds just the typed digits and is passed
                // to sendSms without it.
                Text("+86", color = Color.White, fontSize = 17.sp)
                Box(Modifier.width(1.dp).height(20.dp).background(Color.White.copy(alpha = 0.2f)))
                Spacer(Modifier.width(12.dp))
                BasicTextField(
                    value = phone,
                    onValueChange = { phone = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                    decorationBox = { if (phone.isEmpty()) Text("手机号", color = hex(0x6B6B6B), fontSize = 17.sp); it() },
                )
            }
            BindField {
                BasicTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                    decorationBox = { if (code.isEmpty()) Text("验证码", color = hex(0x6B6B6B), fontSize = 17.sp); it() },
                )
                // Sending needs at least 11 digits and no running countdown, e.g. 10 digits or 42
                // seconds left leave the label grey and not clickable.
                val codeEnabled = phone.length >= 11 && countdown == 0
                Text(
                    text = if (countdown > 0) "${countdown}s" else "获取验证码",
                    color = if (codeEnabled) Color.White else hex(0x6B6B6B), fontSize = 14.sp,
                    modifier = if (codeEnabled) Modifier.clickable {
                        scope.launch {
                            // A true result starts the 60-second lockout; false sets the send
                            // failure message and leaves countdown at 0, so the user can retry at
                            // once.
                            if (vm.sendSms(phone)) countdown = 60 else error = "发送失败"
                        }
                    } else Modifier,
                )
            }
            error?.let { Text(it, color = hex(0xE5484D), fontSize = 13.sp) }

            val filled = phone.isNotEmpty() && code.isNotEmpty()
            // filled only picks the button colour, while enabled also requires no bind in flight,
            // so the button stays white but ignores clicks during a request.
            val enabled = phone.isNotEmpty() && code.isNotEmpty() && !binding
            Box(
                modifier = Modifier.width(260.dp).height(50.dp).clip(RoundedCornerShape(20.dp))
                    .background(if (filled) Color.White else hex(0x6B6B6B))
                    .clickable(enabled = enabled) {
                        // Set before launching, so the next recomposition disables the button
                        // before the suspend call returns.
                        binding = true; error = null
                        scope.launch {
                            val bound = vm.bind(code)
                            // Reset on both outcomes, so the button works again after a wrong
                            // code.
                            binding = false
                            if (bound != null) onDone() else error = "验证码错误"
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("绑定", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * Gives its content RowScope, which is what lets the text fields use Modifier.weight to take the
 * space left beside the prefix or the send label.
 */
@Composable
private fun BindField(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}
