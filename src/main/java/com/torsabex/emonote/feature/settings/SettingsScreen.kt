/*
 * Draws the settings panel as a full-screen sheet with rounded top corners that can be dragged
 * down to leave. It also layers on top, when asked, a legal document viewer, real-name
 * verification, an add-contact overlay, phone binding, a sign-out dialog and an account-deletion
 * sheet. SettingsScreen keeps one flag per overlay; each overlay is composed after the panel so it
 * sits above it, and each clears its own flag when closed. AccountViewModel supplies the bound
 * phone number, and one MinorProtectionSettingsViewModel instance is shared by the
 * minor-protection rows, the emergency-contact row and the add-contact overlay. Touches are
 * watched through motionEventSpy, which observes raw events without consuming them, so the
 * scrolling list and the clickable rows still receive them.
 */
package com.torsabex.emonote.feature.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleStartEffect
import com.torsabex.emonote.BuildConfig
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.core.identity.rememberIdentityStatusStore
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.LegalDocument
import com.torsabex.emonote.feature.common.LegalDocumentScreen
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard
import com.torsabex.emonote.feature.diary.RealNameVerificationModal
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The exact text the deletion sheet requires; canDelete compares the typed input with plain
 * equality, so extra spaces or any other variation keep the confirm button disabled.
 */
private const val DELETE_PHRASE = "注销账户"

/**
 * Tries the market: scheme first, which works only when some installed app handles it; if
 * startActivity throws, it falls back to the web page for the same package id, and if that also
 * throws the error is swallowed and the tap does nothing.
 */
private fun rateApp(context: Context) {
    val pkg = context.packageName
    val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
    val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
    try { context.startActivity(market) } catch (_: Throwable) {
        try { context.startActivity(web) } catch (_: Throwable) {}
    }
}

/**
 * onBack runs on a tap outside the panel or a downward drag past the threshold; onSignOut runs
 * after confirming sign-out or after a successful account deletion.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onSignOut: () -> Unit) {
    // 整页下滑返回:按下时内容已在顶部(或按在顶部区域内)才可接管下拉,
    // 超过判定距离后先定方向,竖向时跟手位移,松手超过阈值即返回。
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Smooths the raw drag offset, so the panel follows the finger with animation and springs back
    // rather than jumping when the offset is reset to 0.
    val animatedDrag by animateFloatAsState(dragOffset.floatValue, label = "settingsDrag")
    val density = LocalDensity.current
    // At density 3 this is 480 px of drag offset needed to dismiss; the slop below is 72 px and
    // the top zone is 420 px.
    val dismissThresholdPx = with(density) { 160.dp.toPx() }
    val dragSlopPx = with(density) { 24.dp.toPx() }
    val topZonePx = with(density) { 140.dp.toPx() }

    val listState = rememberScrollState()
    val viewConfig = LocalViewConfiguration.current
    // The direction decision waits for the larger of the platform touch slop and dragSlopPx.
    val touchSlopPx = viewConfig.touchSlop
    // Position of the finger at ACTION_DOWN in raw screen coordinates; moves are measured against
    // it.
    var downRawX by remember { mutableFloatStateOf(0f) }
    var downRawY by remember { mutableFloatStateOf(0f) }
    // Once a gesture's direction is decided, exactly one of these two flags is true until the
    // finger lifts.
    var verticalIntent by remember { mutableStateOf(false) }
    var horizontalIntent by remember { mutableStateOf(false) }
    // Set at ACTION_DOWN; when false, no direction is ever decided and the panel does not move for
    // that gesture.
    var dragEligible by remember { mutableStateOf(false) }

    var accountExpanded by remember { mutableStateOf(false) }
    var contactsExpanded by remember { mutableStateOf(false) }
    var showBindPhone by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    var confirmDeleteAccount by remember { mutableStateOf(false) }
    // 当前查看的法律文档,非空时覆盖显示并暂停下滑返回。
    var legalDoc by remember { mutableStateOf<LegalDocument?>(null) }
    // The identity status loads once when the screen enters composition and reloads on each
    // IDENTITY invalidation, but only when the build flag enables verification.
    val identityStore = rememberIdentityStatusStore()
    if (BuildConfig.ENABLE_IDENTITY_VERIFICATION) {
        LaunchedEffect(Unit) {
            identityStore.refresh()
            collectDataInvalidated(DataDomain.IDENTITY) { identityStore.refresh() }
        }
    }
    var showRealName by remember { mutableStateOf(false) }
    // 添加亲属联系人浮层。
    var showAddContact by remember { mutableStateOf(false) }

    val minorSettingsVm = hiltViewModel<MinorProtectionSettingsViewModel>()
    val minorUi by minorSettingsVm.ui.collectAsState()
    // Refreshed once on entry; minorUi.busy later drives the add-contact overlay.
    LaunchedEffect(Unit) { minorSettingsVm.refresh() }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // 3.5% of screen height, clamped: 800 dp gives 28 dp, 600 dp gives 21 dp raised to 24 dp, and
    // 1200 dp gives 42 dp cut to 36 dp.
    val footerTopPad = (LocalConfiguration.current.screenHeightDp * 0.035f).dp.coerceIn(24.dp, 36.dp)
    val sheetShape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)

    val accountVm = hiltViewModel<AccountViewModel>()
    // load runs once per entry into composition and again after phone binding succeeds.
    LaunchedEffect(Unit) { accountVm.load() }
    val phone by accountVm.phone.collectAsState()
    // onOpen runs on every lifecycle start and onClose on every stop or when the screen leaves
    // composition, so the two calls stay paired across backgrounding.
    LifecycleStartEffect(Unit) { accountVm.onOpen(); onStopOrDispose { accountVm.onClose() } }

    Box(Modifier.fillMaxSize().swipeDownDismissesKeyboard()) {
        // 面板外的空白区域点击即返回。
        Box(
            Modifier
                .fillMaxSize()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onBack() }
        )
        // Modifier order matters: statusBarsPadding comes before offset so the panel starts below
        // the status bar; offset comes before clip, background and the touch spy so the drawn
        // panel and its touch area move together; negative offsets are clamped to 0 so an upward
        // drag never lifts the panel.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .offset { IntOffset(0, animatedDrag.coerceAtLeast(0f).toInt()) }
                .clip(sheetShape)
                .background(hex(0x6B6B6B))
                .drawWithContent {
                    drawContent()
                    // The corner radius must match sheetShape's 32 dp so the stroke lies on the
                    // clipped edge.
                    val cr = 32.dp.toPx()
                    val w = size.width
                    // Traces only the top edge: from the left side one radius down, a quarter arc
                    // from 180° up to the top, a straight line, then a quarter arc from 270° down
                    // the right side. The path is never closed, so the sides and bottom get no
                    // stroke.
                    val borderPath = Path().apply {
                        moveTo(0f, cr)
                        arcTo(Rect(0f, 0f, 2 * cr, 2 * cr), 180f, 90f, false)
                        lineTo(w - cr, 0f)
                        arcTo(Rect(w - 2 * cr, 0f, w, 2 * cr), 270f, 90f, false)
                    }
                    drawPath(borderPath, Color.White.copy(alpha = 0.10f), style = Stroke(width = 1.dp.toPx()))
                }
                .motionEventSpy { event ->
                    if (legalDoc != null) {
                        dragOffset.floatValue = 0f
                        verticalIntent = false
                        horizontalIntent = false
                        dragEligible = false
                        return@motionEventSpy
                    }
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            downRawX = event.rawX
                            downRawY = event.rawY
                            verticalIntent = false
                            horizontalIntent = false
                            // A drag may start if the list is already at its top, or if the press
                            // lands within topZonePx of the screen top in raw coordinates (which
                            // include the status bar). For example, with the list scrolled, a
                            // press at rawY 300 px on a density-3 screen is under 420 px and is
                            // still eligible.
                            dragEligible = !listState.canScrollBackward || event.rawY <= topZonePx
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.rawX - downRawX
                            val dy = event.rawY - downRawY
                            // Direction is decided once per gesture, the first time the finger is
                            // farther than the slop from the down point; ties between |dy| and
                            // |dx| count as horizontal. For example, dx 30 and dy 80 at density 3
                            // give a distance of about 85 px, over 72, so the gesture is vertical.
                            if (dragEligible && !verticalIntent && !horizontalIntent) {
                                val dist = hypot(dx, dy)
                                if (dist > max(touchSlopPx, dragSlopPx)) {
                                    verticalIntent = abs(dy) > abs(dx)
                                    horizontalIntent = !verticalIntent
                                }
                            }
                            if (verticalIntent)
                                // Subtracting the slop makes the panel start moving from where the
                                // direction was decided, instead of jumping by the slop distance.
                                // For example, dy 300 px at density 3 gives an offset of 228 px;
                                // moving above the start clamps to 0.
                                dragOffset.floatValue = (dy - dragSlopPx).coerceAtLeast(0f)
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // ACTION_CANCEL is treated like a lift, so an interrupted vertical
                            // drag already past the threshold also leaves. For example, dy 560 px
                            // at density 3 gives an offset of 488, over 480, so onBack runs;
                            // otherwise the offset returns to 0 and the panel animates back.
                            if (verticalIntent && dragOffset.floatValue > dismissThresholdPx) onBack()
                            else dragOffset.floatValue = 0f
                            verticalIntent = false
                            horizontalIntent = false
                            dragEligible = false
                        }
                    }
                }
        ) {
            // Centred 48×6 dp pill drawn as the drag handle.
            Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(48.dp, 6.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f)))
            }
            Spacer(Modifier.height(16.dp))
            Text("设置", Modifier.align(Alignment.CenterHorizontally), color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.height(20.dp))
            // weight(1f) gives the scrolling list whatever height the handle, title and footer
            // leave, so the footer stays at the bottom. listState is the same state the touch spy
            // reads through canScrollBackward.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(listState)
                    .padding(horizontal = 21.dp),
                verticalArrangement = Arrangement.spacedBy(32.dp))
            {

                GlassCard {
                    SettingRow(
                        "账号与绑定",
                        action = { accountExpanded = !accountExpanded },
                        expanded = accountExpanded
                    )
                    AnimatedVisibility(accountExpanded, enter = expandVertically(), exit = shrinkVertically()) {
                        Column {
                            SettingsDivider()
                            // Shows the masked bound number, or the unbound text when phone is
                            // null; tapping it opens the binding sheet.
                            SettingRow("手机号  ${phone.maskedPhone()}", action = { showBindPhone = true })
                            SettingsDivider()
                            SettingRow("退出登录", action = { confirmSignOut = true })
                            SettingsDivider()
                            SettingRow("注销账户", action = { confirmDeleteAccount = true })
                        }
                    }
                }

                if (BuildConfig.ENABLE_IDENTITY_VERIFICATION) {
                    // Arguments are positional: the first opens real-name verification, the next
                    // two open legal documents, and the shared view model comes last. Gated by the
                    // same flag as the identity refresh above.
                    MinorProtectionSettings(
                        { showRealName = true },
                        { legalDoc = LegalDocument.INFRINGEMENT_GUIDE },
                        { legalDoc = LegalDocument.SERVICE_AGREEMENT },
                        minorSettingsVm)
                }
                GlassCard {
                    SettingRow(
                        "紧急联系人",
                        action = { contactsExpanded = !contactsExpanded },
                        expanded = contactsExpanded
                    )
                    AnimatedVisibility(contactsExpanded, enter = expandVertically(), exit = shrinkVertically()) {
                        Column {
                            SettingsDivider()
                            // Gets the same view model instance as the minor-protection section,
                            // and opens the add-contact overlay through the callback.
                            EmergencyContactsSettingRow(onAddContact = { showAddContact = true }, minorSettingsVm = minorSettingsVm)
                            SettingsDivider()
                            SettingRow("隐私协议", action = { legalDoc = LegalDocument.PRIVACY_POLICY })
                        }
                    }
                }
            }
            // Sits outside the scrolling column, so it stays fixed while the list scrolls; its
            // background matches the panel's.
            Column(
                Modifier.fillMaxWidth()
                    .background(hex(0x6B6B6B))
                    .padding(top = footerTopPad, bottom = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("给Emonote评分",
                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { rateApp(context) },
                    color = hex(0xDBDBDB), fontSize = 12.sp, textDecoration = TextDecoration.Underline)
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    Text("用户协议", color = hex(0x5695F8), fontSize = 12.sp,
                        modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { legalDoc = LegalDocument.SERVICE_AGREEMENT })
                    Text("第三方信息清单", color = hex(0x5695F8), fontSize = 12.sp,
                        modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { legalDoc = LegalDocument.THIRD_PARTY_INFORMATION_LIST })
                    Text("隐私协议", color = hex(0x5695F8), fontSize = 12.sp,
                        modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { legalDoc = LegalDocument.PRIVACY_POLICY })
                }
            }
        }
    }

    // Composed after the panel Box, so it is drawn above it; closing sets legalDoc to null, which
    // also lets the drag gesture work again.
    legalDoc?.let { doc ->
        LegalDocumentScreen(doc, { legalDoc = null })
    }

    // 实名验证 Modal
    if (showRealName) {
        // The first callback also refreshes identity status in the screen's coroutine scope; the
        // second only closes the modal.
        RealNameVerificationModal(
            {
                showRealName = false
                scope.launch { identityStore.refresh() }
            },
            { showRealName = false })
    }
    if (showAddContact) {
        // Passes busy from the shared view model; on submit it forwards the three fields to
        // addContact and closes the overlay.
        AddContactOverlay(minorUi.busy, { showAddContact = false }) { name, contactPhone, relation ->
            minorSettingsVm.addContact(name, contactPhone, relation)
            showAddContact = false
        }
    }

    // Each path clears the flag first, and only the confirm button goes on to call onSignOut.
    if (confirmSignOut) AlertDialog(
        onDismissRequest = { confirmSignOut = false },
        confirmButton = { TextButton(onClick = { confirmSignOut = false; onSignOut() }) { Text("退出") } },
        dismissButton = { TextButton(onClick = { confirmSignOut = false }) { Text("取消") } },
        title = { Text("退出登录") },
        text = { Text("确定要退出当前账号吗？") })

    if (showBindPhone) {
        // The first callback reloads the account so the masked phone row shows the new number; the
        // second only closes the sheet.
        PhoneBindSheet(accountVm,
            { showBindPhone = false; accountVm.load() },
            { showBindPhone = false })
    }

    // A completed deletion closes the sheet and goes through the same onSignOut path as signing
    // out.
    if (confirmDeleteAccount) AccountDeleteConfirmSheet(
        model = accountVm,
        onDeleted = { confirmDeleteAccount = false; onSignOut() },
        onCancel = { confirmDeleteAccount = false })
}

/**
 * A null number returns the unbound placeholder, and strings shorter than 7 characters are
 * returned as they are. Otherwise the first 3 and last 4 characters are kept around four stars, so
 * "12345678901" becomes "123****8901".
 */
internal fun String?.maskedPhone(): String {
    if (this == null) return "未绑定"
    if (length < 7) return this
    return take(3) + "****" + takeLast(4)
}

/**
 * Clip, background and border all use the same 24 dp shape so they line up. The content runs in
 * ColumnScope, so the AnimatedVisibility calls inside the cards use the column variant.
 */
@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(hex(0x7A7A7A), RoundedCornerShape(24.dp))
            .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(24.dp))
            .padding(start = 25.dp, top = 9.dp, end = 24.dp, bottom = 8.dp),
        content = content
    )
}

@Composable
fun SettingRow(title: String, action: () -> Unit, expanded: Boolean = false) {
    // The whole row is the touch target, with no ripple. The arrow's rotation switches at once on
    // recomposition without animation, and it stays flat for rows that leave expanded at its
    // default of false.
    Row(
        Modifier.fillMaxWidth()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { action() }
            .padding(top = 16.dp, bottom = 17.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Color.White.copy(alpha = 0.9f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        // 展开时箭头旋转 90°
        Text("›", Modifier.graphicsLayer { rotationZ = if (expanded) 90f else 0f },
            color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
    }
}

@Composable
internal fun SettingsDivider() {
    // A 1 dp line at 20% white used between the rows of a card.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.2f)))
}

/**
 * Sheet that enables deletion only after the phrase is typed exactly, and shows a spinner while
 * the request runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AccountDeleteConfirmSheet(model: AccountViewModel, onDeleted: () -> Unit, onCancel: () -> Unit) {
    var input by remember { mutableStateOf("") }
    // Kept as a MutableState object, not only a delegate, because it is handed to
    // deleteAccountAndReport, which updates it from the coroutine.
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    // Also passed as an object so the coroutine can set the message; it is read here through a
    // read-only delegate.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Both conditions are needed: while a request runs the button stays disabled even though the
    // phrase still matches, which blocks a second submission.
    val canDelete = input == DELETE_PHRASE && !deleting
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val sheetScroll = rememberScrollState()
    // Opens the sheet fully, without the partial step, so the field is shown at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The 300 ms wait gives the sheet content time to be composed before focus is requested, which
    // raises the keyboard.
    LaunchedEffect(Unit) { delay(300); focusRequester.requestFocus() }
    ModalBottomSheet(onDismissRequest = onCancel, sheetState = sheetState, containerColor = hex(0x1A1A1A)) {
        // imePadding inside the scroll container lets the field and button scroll above the
        // keyboard.
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(sheetScroll)
                .swipeDownDismissesKeyboard()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 40.dp, vertical = 8.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text("注销账户", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(buildAnnotatedString {
                append("此操作将")
                withStyle(SpanStyle(color = hex(0xE5484D))) { append("永久删除") }
                append("你的账号及平台可删除的数据(日记、魔镜额度、服务记录等),且")
                withStyle(SpanStyle(color = hex(0xE5484D))) { append("不可恢复") }
                append("。法律法规要求保留的交易、财务或安全记录除外。\n如确认注销,请在下方键入「注销账户」。")
            }, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, textAlign = TextAlign.Center)
            Box(
                Modifier.fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder is drawn under the field only while the input is empty; both are
                // centred in the same box.
                if (input.isEmpty()) Text("请键入：注销账户", color = hex(0x7B7B7B), fontSize = 17.sp)
                BasicTextField(value = input, onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp, textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    singleLine = true, cursorBrush = SolidColor(Color.White))
            }
            // Shown only when errorState holds a message; it is cleared on each new attempt.
            error?.let { Text(it, color = hex(0xE5484D), fontSize = 13.sp) }
            // 确认注销按钮:输入正确且未在请求中才可点。
            Box(
                Modifier.width(260.dp).height(50.dp).clip(RoundedCornerShape(20.dp))
                    .background(if (canDelete) hex(0xE5484D) else hex(0x6B6B6B))
                    .clickable(enabled = canDelete) {
                        // Setting the flag and clearing the old error before launching disables
                        // the button and shows the spinner at once. The coroutine runs in the
                        // sheet's own scope.
                        deleting = true; errorState.value = null
                        scope.launch {
                            // deleteAccount already returns a Result: a failure shows its message
                            // under the field and keeps the sheet (and the session) open; the busy
                            // flag is cleared afterwards, so the button can be used again.
                            deleteAccountAndReport(model, onDeleted, errorState, deletingState)
                        }
                    }, contentAlignment = Alignment.Center
            ) {
                // The spinner replaces the label for as long as deleting is true.
                if (deleting) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                else Text("确认注销", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
            // Uses the same onCancel as dismissing the sheet, so both paths close it the same way.
            Text("取消", color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp,
                modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() })
        }
    }
}
