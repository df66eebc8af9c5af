/*
 * Lays out the phone row: a fixed +86 prefix, a thin vertical divider and an inline field that
 * shows the state's phone value and sends each edit to the view model.
 */
package com.torsabex.emonote.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.AppColor

@Composable
internal fun RowScope.PhoneInputField(
    vm: LoginViewModel,
    uiState: State<PhoneLoginUiState>
) {
    Text("+86", color = HintGray, fontSize = 16.sp)
    Box(
        Modifier
            .width(1.dp)
            .height(25.dp)
            .background(AppColor.phoneButtonBorder)
    ) // Divider → 1×25
    val phone = uiState.value.phone
    // Keyed on vm, so the bound reference stays the same callback instance across recompositions.
    val onPhoneChange = remember(vm) { (vm::onPhone) }
    // weight(1f) gives the field the row width left after the prefix and divider.
    InlineField(phone, onPhoneChange, "请输入手机号码", Modifier.weight(1f))
}
