package com.torsabex.emonote.feature.service

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.main.MainTab
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** 评价草稿：总评星级与三个维度（名称、星级、文字），跨重组保留直到提交。 */
data class CallDetailDraft(
    val overall: Int = 5,
    val dims: List<Triple<String, Int, String>> = listOf(
        Triple("沟通体验", 5, ""),
        Triple("专业能力", 5, ""),
        Triple("整体感受", 5, ""),
    ),
)

/**
 * 通话窗口内的切 Tab：有服务窗口时点「服务」恢复通话页，否则照常切换。
 * enabled 为 false 时不切换；评价草稿在切换后清空。
 */
internal fun selectTabFromCallOverlay(
    onTabSelected: (MainTab) -> Unit,
    enabled: Boolean,
    context: Context,
    callController: CallController,
    detailDraft: MutableState<CallDetailDraft>,
    tab: MainTab,
) {
    if (!enabled) return
    detailDraft.value = CallDetailDraft()
    if (tab == MainTab.SERVICE && callController.hasServiceWindow) callController.restore() else onTabSelected(tab)
}

/**
 * Restart entry of [CallControlBar]: runs the bar again with the stored arguments under the given
 * composer and flags.
 */
internal fun restartCallControlBar(
    title: String,
    muted: Boolean,
    speaker: Boolean,
    reconnecting: Boolean,
    reconnectRemaining: Int,
    enabled: Boolean,
    clock: String,
    status: String,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onHangup: () -> Unit,
    onMinimize: () -> Unit,
    changed: Int,
    changed2: Int,
    changed3: Int,
    composer: Composer,
    flags: Int,
) {
    val content: @Composable () -> Unit = {
        CallControlBar(
            title, muted, speaker, reconnecting, reconnectRemaining, enabled, clock, status,
            onToggleMute, onToggleSpeaker, onHangup, onMinimize,
        )
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, flags)
}

/**
 * 通话窗口宿主：服务窗口存在时在所有 Tab 之上显示通话页（等待 / 未接通 / 就绪 / 连接中 / 通话中 /
 * 暂停 / 评价），最小化后显示可拖动的悬浮球；并在窗口存在期间启动 [CallOverlayService]。
 */
@Composable
fun CallOverlayHost(onTabSelected: (MainTab) -> Unit, model: ServiceViewModel = hiltViewModel()) {
    val controller = model.callController
    val state by controller.state.collectAsState()
    val context = LocalContext.current
    val hasWindow = state.flowState != FlowState.NONE

    // 服务窗口存在期间运行悬浮球服务（App 不可见时由它显示系统悬浮球）
    LaunchedEffect(hasWindow) {
        if (hasWindow) runCatching { context.startService(Intent(context, CallOverlayService::class.java)) }
    }
    if (!hasWindow) return

    val detailDraft = remember { mutableStateOf(CallDetailDraft()) }
    val selectTab = remember(onTabSelected, controller) {
        CallOverlayTabSelector(onTabSelected, true, context, controller, detailDraft)
    }
    val showOverlayPermissionDialog = remember { mutableStateOf(false) }
    val extendPurchasing = remember { mutableStateOf(false) }
    val showChannelPicker = remember { mutableStateOf(false) }
    val extendFailed = remember { mutableStateOf(false) }
    // 最小化：没有悬浮窗权限时先询问（对话框里两个按钮都会最小化）
    val minimize = {
        if (Settings.canDrawOverlays(context)) controller.minimize() else showOverlayPermissionDialog.value = true
    }

    if (state.minimized) {
        CallBall(controller, state)
        return
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(hex(0x1A1A1A))
            .clickable(interactionSource = null, indication = null) { }
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // 服务窗口打开时播放当日背景音乐，离开组合时停掉（通话中由 CallController 暂停）
        DisposableEffect(controller) {
            controller.bgm.play()
            BgmStopOnDispose(controller.bgm)
        }
        val advisor = controller.currentAdvisor()
        val name = advisor?.displayName ?: "顾问"
        when (state.flowState) {
            FlowState.WAITING -> WaitingPanel(name, state, onMinimize = minimize)
            FlowState.UNREACHED -> MessagePanel(
                title = "顾问暂未接通",
                text = "顾问暂时无法接听，可以重新选择顾问。",
                primary = "重新选择顾问" to { controller.repickFromUnreached() },
                secondary = null,
            )
            FlowState.READY -> MessagePanel(
                title = "$name 已就绪",
                text = "顾问已准备好，点击下方按钮发起语音通话。",
                primary = "发起通话" to { controller.start() },
                secondary = "稍后" to minimize,
            )
            FlowState.CONNECTING, FlowState.IN_CALL -> CallControlBar(
                title = name,
                muted = state.muted,
                speaker = state.speaker,
                reconnecting = state.reconnecting,
                reconnectRemaining = state.reconnectRemaining,
                enabled = state.flowState == FlowState.IN_CALL,
                clock = if (state.flowState == FlowState.IN_CALL) state.clock else "",
                status = if (state.flowState == FlowState.CONNECTING) "连接中…" else "通话中 ${state.clockUp}",
                onToggleMute = { controller.setMuted(!state.muted) },
                onToggleSpeaker = { controller.setSpeaker(!state.speaker) },
                onHangup = { controller.hangup() },
                onMinimize = minimize,
            )
            FlowState.PAUSED -> MessagePanel(
                title = "通话已暂停",
                text = "剩余服务时间 ${state.clock}，暂停缓冲 ${state.pausedClock} 内可继续通话。",
                primary = "继续通话" to { controller.resume() },
                secondary = "收起" to minimize,
            )
            FlowState.ENDED -> ReviewPanel(
                advisorName = name,
                draft = detailDraft,
                onSubmit = {
                    controller.submitReview(detailDraft.value.overall, detailDraft.value.dims)
                    selectTab(MainTab.SERVICE)
                },
                onSkip = {
                    controller.exitWithoutReview()
                    selectTab(MainTab.SERVICE)
                },
            )
            FlowState.NONE -> Unit
        }
        state.sessionError?.let {
            Text(it, color = hex(0xFF8A80), fontSize = 13.sp, modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
        }

        AnimatedVisibility(visible = state.showExtendSheet && !showChannelPicker.value, enter = fadeIn(), exit = fadeOut()) {
            ExtendSheetContent(controller, extendPurchasing, showChannelPicker)
        }
        if (showChannelPicker.value) {
            ChannelPickerSheet(
                payProcessing = extendPurchasing.value,
                onPay = { channel ->
                    extendPurchasing.value = true
                    controller.extend(channel) { result ->
                        extendPurchasing.value = false
                        if (result != ServicePaymentResult.Cancelled) showChannelPicker.value = false
                        if (result == ServicePaymentResult.Failed || result == ServicePaymentResult.NotConfigured) {
                            extendFailed.value = true
                        }
                    }
                },
                onClose = { if (!extendPurchasing.value) showChannelPicker.value = false },
            )
        }
        if (extendFailed.value) {
            Dialog(onDismissRequest = { extendFailed.value = false }) {
                MessageCard("续时未完成", "支付未完成，本次服务时间未延长。") { extendFailed.value = false }
            }
        }
        if (showOverlayPermissionDialog.value) {
            Dialog(onDismissRequest = { showOverlayPermissionDialog.value = false }) {
                BoxWithConstraints(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White),
                ) {
                    PermissionOverlayContent(controller, context, showOverlayPermissionDialog)
                }
            }
        }
    }
}

/** 最小化后的悬浮球：可拖动，点击回到通话页。 */
@Composable
private fun CallBall(controller: CallController, state: CallState) {
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val pos = controller.ballOffset + dragOffset.value
        Box(
            Modifier
                .offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }
                .size(with(density) { CallController.BALL_SIZE.dp })
                .clip(CircleShape)
                .background(hex(0x333333))
                .pointerInput(controller) { detectBallDrag(controller, dragOffset) }
                .clickable { controller.restore() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                when (state.flowState) {
                    FlowState.IN_CALL -> state.clock
                    FlowState.PAUSED -> "暂停"
                    FlowState.CONNECTING -> "连接中"
                    FlowState.READY -> "已就绪"
                    else -> "等待中"
                },
                color = Color.White,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 等待顾问接入：时间线提示 + 环形加载 + 预约倒计时。 */
@Composable
private fun WaitingPanel(name: String, state: CallState, onMinimize: () -> Unit) {
    val steps = remember {
        listOf(
            "订单已确认" to "已为你锁定本次 1 对 1 服务",
            "顾问阅读日记" to "$name 正在阅读你的日记",
            "准备沟通方案" to "顾问正在整理本次沟通要点",
            "即将接通" to "顾问准备好后即可发起语音",
        )
    }
    val scrollOffset = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(3_000)
            scrollOffset.intValue = (scrollOffset.intValue + 1) % steps.size
        }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Spacer(Modifier.height(40.dp))
        OrbitLoader()
        Text("等待 $name 接入", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val reserve = state.reserveRemaining
        Text("%02d:%02d".format(reserve / 60, reserve % 60), color = hex(0xD9D9D9), fontSize = 14.sp)
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            val content = remember(steps) { CSWaitingOverlayBoxContent(steps, scrollOffset, 1f) }
            with(content) { Content() }
        }
        PillButton("收起", filled = false, onClick = onMinimize)
    }
}

@Composable
private fun MessagePanel(
    title: String,
    text: String,
    primary: Pair<String, () -> Unit>,
    secondary: Pair<String, () -> Unit>?,
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
    ) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text, color = hex(0xD9D9D9), fontSize = 14.sp, textAlign = TextAlign.Center)
        PillButton(primary.first, filled = true, onClick = primary.second)
        secondary?.let { PillButton(it.first, filled = false, onClick = it.second) }
    }
}

/** 通话中控制区：顾问名、剩余时间、状态、静音 / 扬声器 / 挂断 / 收起。 */
@Composable
internal fun CallControlBar(
    title: String,
    muted: Boolean,
    speaker: Boolean,
    reconnecting: Boolean,
    reconnectRemaining: Int,
    enabled: Boolean,
    clock: String,
    status: String,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onHangup: () -> Unit,
    onMinimize: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Text("收起", color = Color.White, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onMinimize))
        }
        Spacer(Modifier.height(40.dp))
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (clock.isNotEmpty()) Text(clock, color = Color.White, fontSize = 36.sp)
        Text(status, color = hex(0xD9D9D9), fontSize = 14.sp)
        if (reconnecting) Text("网络重连中… ${reconnectRemaining}s", color = hex(0xF5D76E), fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            RoundButton(if (muted) "取消静音" else "静音", active = muted, enabled = enabled, onClick = onToggleMute)
            RoundButton("挂断", active = true, enabled = true, color = hex(0xE5484D), onClick = onHangup)
            RoundButton(if (speaker) "关闭扬声器" else "扬声器", active = speaker, enabled = enabled, onClick = onToggleSpeaker)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** 服务结束后的评价：总评星级 + 三个维度的星级与文字，可提交或直接退出（默认五星）。 */
@Composable
private fun ReviewPanel(
    advisorName: String,
    draft: MutableState<CallDetailDraft>,
    onSubmit: () -> Unit,
    onSkip: () -> Unit,
) {
    val d = draft.value
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("服务已结束", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("为 $advisorName 本次的服务打个分吧", color = hex(0xD9D9D9), fontSize = 14.sp)
        StarRow("总体评价", d.overall) { draft.value = draft.value.copy(overall = it) }
        d.dims.forEachIndexed { i, dim ->
            StarRow(dim.first, dim.second) { score ->
                draft.value = draft.value.copy(dims = draft.value.dims.mapIndexed { j, t -> if (j == i) t.copy(second = score) else t })
            }
            androidx.compose.material3.OutlinedTextField(
                value = dim.third,
                onValueChange = { text ->
                    draft.value = draft.value.copy(dims = draft.value.dims.mapIndexed { j, t -> if (j == i) t.copy(third = text) else t })
                },
                placeholder = { Text("说说你的感受（选填）") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        Spacer(Modifier.weight(1f))
        PillButton("提交评价", filled = true) {
            onSubmit()
            draft.value = CallDetailDraft()
        }
        PillButton("不评价，直接退出", filled = false) {
            onSkip()
            draft.value = CallDetailDraft()
        }
    }
}

@Composable
private fun StarRow(label: String, score: Int, onScore: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(end = 8.dp))
        for (i in 1..5) {
            Text(
                if (i <= score) "★" else "☆",
                color = hex(0xF5D76E),
                fontSize = 22.sp,
                modifier = Modifier.clickable { onScore(i) },
            )
        }
    }
}

@Composable
private fun PillButton(text: String, filled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(if (filled) Color.White else Color.White.copy(alpha = 0.15f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (filled) Color.Black else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun RoundButton(
    text: String,
    active: Boolean,
    enabled: Boolean,
    color: Color = Color.White,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(76.dp)
            .clip(CircleShape)
            .background(if (active) color.copy(alpha = 0.85f) else color.copy(alpha = 0.15f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (active && color == Color.White) Color.Black else Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun MessageCard(title: String, text: String, onOk: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(text, color = Color.Black, fontSize = 14.sp, textAlign = TextAlign.Center)
        Text("确定", color = hex(0x5695F8), fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onOk))
    }
}
