/*
 * Presents a full-screen modal that confirms a user's real name and ID number. Its content is
 * driven by the stage and fields of RealNameVerificationViewModel's ui flow. The entry composable
 * starts the session and then switches on the stage: form and verifying share one input card,
 * while success and failure each show a fixed result card built by renderModalContent. All edits,
 * the agreement toggle and submission are forwarded to the view model, which owns the state; the
 * composables only read it. The agreement text opens as an overlay above whichever card is
 * showing.
 */
package com.torsabex.emonote.feature.diary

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.LegalDocument
import com.torsabex.emonote.feature.common.LegalDocumentScreen

/**
 * onVerified is reached only from the success card's button. onDismiss comes from the scrim, the
 * "later" link under the form, or the failure card's button.
 */
@Composable
fun RealNameVerificationModal(onVerified: () -> Unit, onDismiss: () -> Unit, vm: RealNameVerificationViewModel = hiltViewModel()) {
    // state recomposes whenever vm.ui emits. showAgreement and sessionReady are local to this
    // modal and start false each time it enters composition. sessionReady stays false until
    // beginSession has returned, so no card is drawn from state that predates the session.
    val state by vm.ui.collectAsState(); var showAgreement by remember { mutableStateOf(false) }; var sessionReady by remember { mutableStateOf(false) }
    // The keyboard controller can be null, which is why the start-up effect uses safe calls on it.
    // nameFocus is remembered so the same requester is both attached to the name field and asked
    // for focus by the effect.
    val keyboard = LocalSoftwareKeyboardController.current; val focusManager = LocalFocusManager.current; val nameFocus = remember { FocusRequester() }
    // Start the session, then wait one frame before focusing the name field while the form is shown
    LaunchedEffect(Unit) { keyboard?.hide(); focusManager.clearFocus(force = true); vm.beginSession(); sessionReady = true; withFrameNanos { }; if (vm.ui.value.stage == RealNameStage.FORM) { nameFocus.requestFocus(); keyboard?.show() } }
    // The scrim is 40% black and sits at zIndex 30 above the rest of the screen. Its click shows
    // no ripple and dismisses only in FORM, so taps outside the card are ignored while verifying
    // or while a result card is shown.
    Box(Modifier.fillMaxSize().zIndex(30f).background(Color.Black.copy(.4f)).clickable(remember { MutableInteractionSource() }, null) { if (state.stage == RealNameStage.FORM) onDismiss() }, contentAlignment = Alignment.Center) {
        // Until sessionReady is true, only the scrim is drawn.
        if (sessionReady) when (state.stage) {
            // Both stages use FormCard. In VERIFYING the card disables its fields and buttons
            // rather than being replaced, so the typed values stay visible while waiting.
            RealNameStage.FORM, RealNameStage.VERIFYING -> FormCard(state, vm, onDismiss, Modifier.focusRequester(nameFocus)) { showAgreement = true }
            // The success card shows a green check on a green circle, and its green button hands
            // control back through onVerified.
            RealNameStage.SUCCESS -> renderModalContent(Icons.Filled.Check, hex(0x14AE5C), Color.White, "认证已完成", "您已满足魔镜使用以及年龄要求", hex(0x14AE5C), Color.White, onVerified)
            // The failure card uses the view model's resultMessage as its description. Its button
            // calls onDismiss, closing the modal rather than returning to the form.
            RealNameStage.FAILURE -> renderModalContent(Icons.Filled.Close, hex(0xEC221F, .1f), hex(0xEC221F), "暂时无法开启魔镜", state.resultMessage, Color.White, Color.Black, onDismiss, "我知道了")
        }
        // It is placed after the when, so inside the Box it draws on top of the current card. Its
        // close callback only clears showAgreement.
        if (showAgreement) LegalDocumentScreen(LegalDocument.IDENTITY_VERIFICATION_AGREEMENT) { showAgreement = false }
    }
}

/**
 * FormCard reads state and calls model directly. nameModifier is applied to the name field alone,
 * which is how the caller's FocusRequester reaches that field.
 */
@Composable
private fun FormCard(state: RealNameUiState, model: RealNameVerificationViewModel, onDismiss: () -> Unit, nameModifier: Modifier = Modifier, onOpenAgreement: () -> Unit = {}) {
    // The card is 86.6% of the width, capped at 342dp. The empty, ripple-free clickable consumes
    // taps on the card, so they never reach the scrim below and cannot dismiss the modal.
    Column(Modifier.fillMaxWidth(.866f).widthIn(max = 342.dp).clip(RoundedCornerShape(32.dp)).background(hex(0xDBDBDB)).border(1.dp, Color.White.copy(.2f), RoundedCornerShape(32.dp)).clickable(remember { MutableInteractionSource() }, null) {}.padding(horizontal = 21.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("年龄权限确认", color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text("用于确认是否满足相关服务的使用年龄", Modifier.fillMaxWidth(), color = hex(0x6B6B6B), fontSize = 10.sp, lineHeight = 14.sp, textAlign = TextAlign.Center) }
        Text("系统识别到当前账号可能由未成年人使用，已自动开启未成年人保护。此操作仅用于验证身份和年龄信息，我们不会储存您的身份证号码信息。", Modifier.fillMaxWidth(.88f), color = Color.Black, fontSize = 12.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
        // verifying is computed once and passed to both fields as their disabled flag.
        val verifying = state.stage == RealNameStage.VERIFYING; Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            FormField("真实姓名", "请输入", state.name, verifying, nameModifier) { model.updateName(it) }
            // The ID number uses an ASCII keyboard. Input is not filtered here; every change goes
            // straight to updateIdNumber.
            FormField("身份证号", "请输入本人有效身份证号码", state.idNumber, verifying, keyboardType = KeyboardType.Ascii) { model.updateIdNumber(it) }
        }
        // Each tap sends the negation of the current agreed value, and the toggle is disabled
        // while verifying. The agreement link inside has its own clickable, which takes the tap,
        // so tapping it opens the agreement without toggling the box.
        Row(Modifier.fillMaxWidth().clickable(remember { MutableInteractionSource() }, null, enabled = state.stage != RealNameStage.VERIFYING) { model.updateAgreed(!state.agreed) }, verticalAlignment = Alignment.CenterVertically) {
            // The checkbox is 16dp. When agreed, its border and fill both turn blue and a white
            // tick is drawn; otherwise it shows a grey border over a transparent fill.
            Box(Modifier.size(16.dp).clip(RoundedCornerShape(4.dp)).border(1.dp, if (state.agreed) hex(0x5695F8) else hex(0x6B6B6B), RoundedCornerShape(4.dp)).background(if (state.agreed) hex(0x5695F8) else Color.Transparent), contentAlignment = Alignment.Center) { if (state.agreed) Text("✓", color = Color.White, fontSize = 11.sp, lineHeight = 11.sp) }
            Text("我已阅读并同意", Modifier.padding(start = 7.dp), color = hex(0x6B6B6B), fontSize = 11.sp); Text("实名认证服务协议", Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = onOpenAgreement), color = hex(0x5695F8), fontSize = 11.sp, textDecoration = TextDecoration.Underline)
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Submitting needs canSubmit from the view model and a stage other than VERIFYING,
            // which blocks a second submit while one is in flight.
            val enabled = state.canSubmit && state.stage != RealNameStage.VERIFYING
            // The colour follows canSubmit alone. While verifying with valid input, the button
            // therefore stays blue but ignores taps, and only its label changes.
            Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(10.dp)).background(hex(if (state.canSubmit) 0x5695F8 else 0xB4B4B4)).clickable(enabled = enabled) { model.submit() }, contentAlignment = Alignment.Center) {
                Text(if (state.stage == RealNameStage.VERIFYING) "确认中..." else "立即确认", color = if (state.canSubmit) Color.White else hex(0xDBDBDB), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // The "later" link is disabled during VERIFYING, so the modal cannot be closed from
            // the form while a check runs.
            Column(Modifier.fillMaxWidth().clickable(remember { MutableInteractionSource() }, null, enabled = state.stage != RealNameStage.VERIFYING, onClick = onDismiss), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("稍后确认", color = hex(0x6B6B6B), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * disabled is inverted into BasicTextField's enabled. The caller's modifier starts the chain, so a
 * focusRequester passed in stays attached to the text field itself.
 */
@Composable private fun FormField(label: String, hint: String, value: String, disabled: Boolean, modifier: Modifier = Modifier, keyboardType: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    // The hint is drawn beneath inner() only while value is empty, so it disappears with the first
    // character. The field is single-line and 41dp high.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) { Text(label, color = Color.Black, fontSize = 14.sp); BasicTextField(value = value, onValueChange = onChange, modifier = modifier.fillMaxWidth().height(41.dp), enabled = !disabled, textStyle = TextStyle(color = Color.Black, fontSize = 14.sp, lineHeight = 18.sp), keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = true, cursorBrush = SolidColor(Color.Black), decorationBox = { inner -> Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(Color.White).padding(horizontal = 20.dp), contentAlignment = Alignment.CenterStart) { if (value.isEmpty()) Text(hint, color = Color.Black.copy(.35f), fontSize = 14.sp, lineHeight = 18.sp, maxLines = 1); inner() } }) }
}

/**
 * The result card has a fixed height of 452dp. Its two weighted spacers split the leftover height
 * equally, which centres the icon and text between the title and the button. Unlike the form
 * buttons, the action button keeps the default click indication.
 */
@Composable internal fun renderModalContent(icon: ImageVector, iconBg: Color, iconTint: Color, title: String, desc: String, primary: Color, primaryText: Color, onPrimary: () -> Unit, buttonText: String = "我知道了") { Column(Modifier.fillMaxWidth(.866f).widthIn(max = 342.dp).height(452.dp).clip(RoundedCornerShape(32.dp)).background(hex(0xDBDBDB)).border(1.dp, Color.White.copy(.2f), RoundedCornerShape(32.dp)).padding(horizontal = 21.dp).padding(top = 20.dp, bottom = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("实名认证", color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.weight(1f)); Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { Box(Modifier.size(130.dp).clip(CircleShape).background(iconBg), contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(56.dp), tint = iconTint) }; Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(title, color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text(desc, color = hex(0x6B6B6B), fontSize = 14.sp, textAlign = TextAlign.Center) } }; Spacer(Modifier.weight(1f)); Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(10.dp)).background(primary).clickable(onClick = onPrimary), contentAlignment = Alignment.Center) { Text(buttonText, color = primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold) } } }

/**
 * Restart form of [renderModalContent] for [RealNameModalContentRecomposer]: runs the card under
 * the given composer. The two flag words are the caller's own and are not needed here.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun renderModalContent(icon: ImageVector, iconBg: Color, iconTint: Color, title: String, desc: String, primary: Color, primaryText: Color, onPrimary: () -> Unit, buttonText: String, changed: Int, default: Int, composer: Composer?, force: Int) {
    val content: @Composable () -> Unit = { renderModalContent(icon, iconBg, iconTint, title, desc, primary, primaryText, onPrimary, buttonText) }
    (content as (Composer?, Int) -> Unit).invoke(composer, force)
}
