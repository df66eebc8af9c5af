/*
 * Builds the phone-and-code login screen from the state the view model exposes in `model.ui`. The
 * screen also keeps three pieces of local state: the agreement checkbox, its own error text, and
 * which legal document is open. When the screen first appears, one animation running from 0 to 1
 * slides the logo down and the form up into place. A tap on the login button first checks the
 * agreement, then hands `onAuthenticated` to `model.login`. When a legal document is selected,
 * `LegalDocumentScreen` is drawn over the whole form until it is closed.
 */
package com.torsabex.emonote.feature.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.R
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.common.LegalDocument
import com.torsabex.emonote.feature.common.LegalDocumentScreen

/** 提示文字色。 */
internal val HintGray = Color(0xFF7B7B7B)

/**
 * Entry point of the screen. It does not call `onAuthenticated` itself; it passes the callback
 * unchanged to `model.login` when the user taps the login button.
 */
@Composable
fun LoginScreen(
    onAuthenticated: (isNewUser: Boolean) -> Unit,
    model: LoginViewModel = hiltViewModel(),
) {
    // Keeps the `State` object as well as the delegated `ui` value, because `PhoneInputField` and
    // `CountdownLabel` take the `State` object itself as an argument.
    val uiState = model.ui.collectAsState()
    val ui by uiState
    // Held with `remember`, so it starts unchecked each time the screen enters composition. The
    // user must tick it before `model.login` is called.
    var agreed by remember { mutableStateOf(false) }
    // 协议未勾选时的错误提示，优先于 ui.errorMsg 显示。
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // `null` means no overlay is shown. Any other value makes the document screen draw on top of
    // the form.
    var legalDocument by remember { mutableStateOf<LegalDocument?>(null) }
    val density = LocalDensity.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // 进场动画：0 → 1，驱动 Logo 从上方滑入、输入面板从下方滑入。
    val enterProgress = remember { Animatable(0f) }
    // Keyed on `Unit`, so the one-second animation runs once per entry into composition and is not
    // restarted by recompositions.
    LaunchedEffect(Unit) { enterProgress.animateTo(1f, tween(durationMillis = 1_000)) }

    // 进场偏移 440.dp，随进度归零。
    val logoOffsetPx = with(density) { ((1f - enterProgress.value) * -440f).dp.toPx() }
    // `graphicsLayer` translation is in pixels, so the dp offset is converted through density. For
    // example, at progress 0 the logo sits at -440dp and the form at +440dp; at 0.5 they sit at
    // -220dp and +220dp; at 1 both are at 0. Reading `enterProgress.value` here makes the screen
    // recompose on every animation frame.
    val formOffsetPx = with(density) { ((1f - enterProgress.value) * 440f).dp.toPx() }
    // Paired with `indication = null` below, so a tap on the background gives no ripple.
    val tapInteraction = remember { MutableInteractionSource() }

    Box(
        Modifier
            .fillMaxSize()
            .background(AppColor.loginBackground)
            .imePadding()
            .clickable(interactionSource = tapInteraction, indication = null) {
                // Only hides the soft keyboard. Focus stays on the field, unlike the code-complete
                // and legal-document paths, which also clear focus.
                keyboardController?.hide()
            },
    ) {
        // 主体内容，水平居中。
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The top spacer and the bottom spacer (weight 1) split the free space with the middle
            // spacer. The middle spacer is capped at 123dp, so on tall screens the gap between the
            // logo and the form never grows beyond that.
            Spacer(Modifier.weight(1f))
            // ─── Logo ───
            Column(
                modifier = Modifier.graphicsLayer { translationY = logoOffsetPx },
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The tint paints the drawable solid white, whatever colours it has.
                Image(
                    painter = painterResource(R.drawable.logo_emonote),
                    contentDescription = "EmoNote",
                    modifier = Modifier.size(64.dp, 70.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
                Text(
                    "EmoNote",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    "真相笔记",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.weight(1f).heightIn(max = 123.dp))

            // ─── 输入区 + 协议 + 登录按钮 ───
            Column(
                modifier = Modifier
                    .graphicsLayer { translationY = formOffsetPx }
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(50.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 手机号 + 验证码 两个输入框（间距 20）
                Column(
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // `FieldBox` supplies the shared 50dp rounded frame. The phone field reads the
                    // model and the `State` object directly.
                    FieldBox { PhoneInputField(model, uiState) }
                    // 验证码输入框
                    Box(contentAlignment = Alignment.TopStart) {
                        FieldBox {
                            // 验证码输入框占据剩余宽度
                            InlineField(
                                value = ui.code,
                                onValueChange = { code ->
                                    model.onCode(code)
                                    if (code.count(Char::isDigit) >= 6) {
                                        // The raw text goes to `model.onCode` first. Only then is
                                        // the input closed, once it holds six or more digits,
                                        // counting digits only. For example, "12345" keeps the
                                        // keyboard open, while "123456" or "12-3456" clears focus
                                        // and hides it.
                                        focusManager.clearFocus()
                                        keyboardController?.hide()
                                    }
                                },
                                placeholder = "请输入验证码",
                                modifier = Modifier.weight(1f),
                            )
                            // A 1dp by 25dp divider between the code input and the countdown area.
                            Box(
                                Modifier
                                    .width(1.dp)
                                    .height(25.dp)
                                    .background(AppColor.phoneButtonBorder),
                            )
                            // Switches content only when `countdown > 0` flips, not on every tick,
                            // and passes the flag to `CountdownLabel` as `counting`.
                            AnimatedContent(
                                targetState = ui.countdown > 0,
                                label = "verificationCountdown",
                                transitionSpec = {
                                    if (targetState) {
                                        // When counting starts, the old label slides right by its
                                        // full width over 260ms and fades out over 180ms. The new
                                        // label waits 180ms and then fades in over 80ms, so the
                                        // fade-in begins just as the fade-out ends.
                                        fadeIn(animationSpec = tween(durationMillis = 80, delayMillis = 180))
                                            .togetherWith(
                                                slideOutHorizontally(animationSpec = tween(durationMillis = 260, delayMillis = 0)) { fullWidth -> fullWidth } +
                                                    fadeOut(animationSpec = tween(durationMillis = 180, delayMillis = 0)),
                                            )
                                    } else {
                                        // When counting ends, the change is a short crossfade:
                                        // 120ms in and 80ms out, with no slide.
                                        fadeIn(animationSpec = tween(durationMillis = 120, delayMillis = 0))
                                            .togetherWith(fadeOut(animationSpec = tween(durationMillis = 80, delayMillis = 0)))
                                    }
                                },
                            ) { counting ->
                                CountdownLabel(model, uiState, counting)
                            }
                        }
                    }

                    // The local agreement error takes priority. If both are set, only "请先阅读并同意协议"
                    // is shown; clearing the local error lets `ui.errorMsg` show again.
                    val displayErrorMsg = errorMsg ?: ui.errorMsg
                    if (displayErrorMsg != null) {
                        Text(
                            text = displayErrorMsg,
                            color = Color(0xFFE5484D),
                            fontSize = 13.sp,
                        )
                    }
                }

                // Holds the login button and the agreement row below it, spaced 10dp apart.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 登录按钮：未满足条件时按钮底色、描边、文字一次性变灰，样式与手机号输入框一致。
                    val canLogin = ui.phone.isNotEmpty() && ui.code.isNotEmpty() && agreed && !ui.logging
                    // `canLogin` only drives the colours. The click is enabled whenever a login is
                    // not already running, so a tap with an empty phone or code field still
                    // reaches the agreement check and `model.login`.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .clip(RoundedCornerShape(25.dp))
                            .background(
                                if (canLogin) Color.White else AppColor.phoneButtonFill,
                            )
                            .then(
                                if (canLogin) {
                                    Modifier
                                } else {
                                    // The thin border is added only in the grey style, which
                                    // matches the input boxes.
                                    Modifier.border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(25.dp))
                                },
                            )
                            .clickable(enabled = !ui.logging) {
                                // The agreement is checked before anything else, so `model.login`
                                // is never called while the box is unticked.
                                when {
                                    // Setting the local error hides any `ui.errorMsg` until the
                                    // error is cleared.
                                    !agreed -> errorMsg = "请先阅读并同意协议"
                                    else -> {
                                        errorMsg = null
                                        // Clears the local error first, so that any error coming
                                        // from the view model becomes visible.
                                        model.login(onAuthenticated)
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // `canLogin` includes `!ui.logging`, so in this branch it is always false
                        // and the spinner is always drawn in white.
                        if (ui.logging) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = if (canLogin) Color.Black else Color.White,
                            )
                        } else {
                            Text(
                                "登录/注册",
                                color = if (canLogin) Color.Black else Color(0xFFDBDBDB),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // Ticking the box clears the agreement error. Unticking it leaves `errorMsg`
                    // as it is.
                    TermsRow(
                        agreed = agreed,
                        onToggle = { agreed = !agreed; if (agreed) errorMsg = null },
                        onDocument = { document ->
                            // 打开协议页前先清除焦点并收起键盘。
                            focusManager.clearFocus(force = true)
                            keyboardController?.hide()
                            legalDocument = document
                        },
                    )
                }
            }
            Spacer(Modifier.weight(1f))
        }

        // Declared last inside the outer `Box`, so it draws above the form. `onClose` resets the
        // state to `null`, which removes it.
        legalDocument?.let { document ->
            LegalDocumentScreen(
                document = document,
                onClose = { legalDocument = null },
            )
        }
    }
}

/**
 * Shared frame for both input rows: 50dp tall, 10dp corners, 20dp horizontal padding, and children
 * spaced 10dp apart. Because `content` runs in `RowScope`, callers can use `weight`, as the code
 * field does.
 */
@Composable
private fun FieldBox(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(AppColor.phoneButtonFill)
            .border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** 框内的无边框数字输入。 */
@Composable
internal fun InlineField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // The placeholder and the text field are stacked in one `Box`. The placeholder is composed
    // only while `value` is empty, and the field is drawn after it, so the two never show text at
    // the same time.
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        if (value.isEmpty()) Text(placeholder, color = HintGray, fontSize = 16.sp)
        // `KeyboardType.Number` only chooses the soft-keyboard layout. Whatever characters are
        // entered still reach `onValueChange` unfiltered.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(Color.White),
        )
    }
}

/**
 * Only the 12dp icon toggles the agreement. The two underlined titles each open their own document
 * through `onDocument`.
 */
@Composable
private fun TermsRow(agreed: Boolean, onToggle: () -> Unit, onDocument: (LegalDocument) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The tap target is just the 12dp icon, with the default click indication. The icon's tint
        // follows `agreed`.
        Icon(
            imageVector = if (agreed) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            modifier = Modifier.size(12.dp).clickable { onToggle() },
            tint = if (agreed) AppColor.accent else AppColor.termsBase,
        )
        // 协议文案，占据剩余宽度。
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Plain text with no click handler; tapping it does not toggle the agreement.
            Text("我已阅读并同意", color = AppColor.termsBase, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // Opens the service agreement through `onDocument`. The caller clears focus and hides
            // the keyboard before showing it.
            Text(
                "《用户服务协议》",
                modifier = Modifier.clickable { onDocument(LegalDocument.SERVICE_AGREEMENT) },
                color = AppColor.textOnDark,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textDecoration = TextDecoration.Underline,
            )
            // Plain connecting text between the two document links.
            Text("与", color = AppColor.termsBase, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // Opens the privacy policy the same way the service agreement link does.
            Text(
                "《隐私政策》",
                modifier = Modifier.clickable { onDocument(LegalDocument.PRIVACY_POLICY) },
                color = AppColor.textOnDark,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}
