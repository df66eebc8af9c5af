/*
 * Shows a bottom sheet listing the user's mirror quota lots and their summed remaining count.
 * Cached lots are restored first and a fresh load is then started. One phase value moves from
 * "entering" to "resting" to "leaving" and picks the sheet's vertical offset. While entering or
 * leaving, the offset comes from the entry Animatable; while resting, it comes from a
 * spring-smoothed drag value. Pointer events are watched without being consumed to tell a
 * close-drag from list scrolling. A backdrop tap and a long enough drag both go through startExit,
 * and the row helpers turn each lot's remark and expiry string into an icon and text.
 */
package com.torsabex.emonote.feature.mirror

import android.view.MotionEvent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.diary.data.MirrorQuotaLot
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 魔镜额度明细抽屉：自底部滑入，可下拉或点击遮罩关闭。
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MirrorQuotaDetailDrawer(
    onClose: () -> Unit,
    onBuy: () -> Unit = {},
    model: MirrorQuotaViewModel = hiltViewModel(),
) {
    // Keyed on model, so restoreCachedContent runs once per model instance during composition; the
    // stored true only gives remember a value to keep.
    remember(model) { model.restoreCachedContent(); true }
    // Keyed on Unit, so load is started once when the drawer enters composition, after cached
    // content was restored above.
    LaunchedEffect(Unit) { model.load() }
    val lots by model.lots.collectAsState()
    val loading by model.loading.collectAsState()
    // Null counts add nothing: lots with 3, null and 5 remaining give a total of 8.
    val total = lots.sumOf { it.remainingCount ?: 0 }
    val density = LocalDensity.current
    val dragCloseThresholdPx = with(density) { 160.dp.toPx() }
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // This 24dp does two jobs: it is a minimum travel before the gesture direction is chosen, and
    // it is subtracted from the vertical travel so the sheet does not jump when the drag starts.
    val horizontalDragIntentSlopPx = with(density) { 24.dp.toPx() }
    val listState = rememberScrollState()
    val config = LocalConfiguration.current
    // The scale is relative to a 390dp-wide screen and clamped; 320dp gives 0.8205, clamped to
    // 0.82, and 430dp gives about 1.10.
    val sheetScale = (config.screenWidthDp / 390f).coerceIn(0.82f, 1.18f)

    val screenH = with(density) { config.screenHeightDp.dp.toPx() }
    // A press whose raw Y is at or above this line may start a close-drag even when the list is
    // scrolled; when the drawer fills the screen, this covers roughly the top 150dp of the
    // 60%-high sheet.
    val offCloseThresholdPx = screenH * 0.4f + with(density) { 150.dp.toPx() }

    // Per-gesture state: each ACTION_DOWN resets it, and each UP or CANCEL clears the flags again.
    var downX by remember { mutableFloatStateOf(0f) }
    var downY by remember { mutableFloatStateOf(0f) }
    var dragVertical by remember { mutableStateOf(false) }
    var dragHorizontal by remember { mutableStateOf(false) }
    var dragAllowed by remember { mutableStateOf(false) }
    var dragY by remember { mutableFloatStateOf(0f) }
    // dragY is the raw target and drag follows it with a spring, so setting dragY back to 0 on
    // release animates the sheet home instead of snapping it.
    val dragState = animateFloatAsState(
        targetValue = dragY,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 400f),
        label = "dragSmooth",
    )
    val drag by dragState
    // Starts one screen height down so the sheet first appears fully off screen below.
    val entry = remember { Animatable(screenH) }
    // Kept as a MutableState object, not only a delegate, so startExit can read and change the
    // same phase.
    val phaseState = remember { mutableStateOf("entering") }
    var phase by phaseState
    val scope = rememberCoroutineScope()

    // Gestures and exits are accepted only after this 300ms slide-in finishes and the phase
    // becomes resting.
    LaunchedEffect(Unit) {
        entry.animateTo(0f, tween(300, easing = FastOutSlowInEasing))
        phase = "resting"
    }

    // The 0.75 damping lets the spring overshoot below zero on its way back, so the offset is
    // clamped and the sheet never rises above its rest position.
    val y = if (phase == "resting") max(0f, drag) else entry.value

    Box(Modifier.fillMaxSize()) {
        // Transparent full-screen backdrop drawn behind the sheet; a tap on it, with no ripple,
        // starts the exit.
        Box(
            Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                startExit(scope, phaseState, entry, dragState, screenH, onClose)
            },
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.60f)
                .offset { IntOffset(0, y.toInt()) } // 向下拖/退出才移动；上推不动
                .clip(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .background(hex(0x6B6B6B))
                .padding(horizontal = 20.dp)
                .motionEventSpy { event ->
                    if (phase != "resting") return@motionEventSpy
                    // motionEventSpy only observes, so the scroll column inside still gets the
                    // same events and scrolls normally.
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            downX = event.rawX
                            downY = event.rawY
                            dragVertical = false
                            dragHorizontal = false
                            // A drag can close the sheet only if the list is already at its top or
                            // the press started high enough; otherwise a downward move just
                            // scrolls the list.
                            dragAllowed = if (!listState.canScrollBackward || event.rawY <= offCloseThresholdPx) true else false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.rawX - downX
                            val dy = event.rawY - downY
                            // The direction is fixed once per gesture, after travel passes the
                            // larger of touch slop and 24dp; with a 24px threshold, dx=10 and
                            // dy=30 give a length of 31.6, so the gesture is vertical.
                            if (dragAllowed && !dragVertical && !dragHorizontal && hypot(dx, dy) > max(touchSlop, horizontalDragIntentSlopPx)) {
                                dragVertical = abs(dy) > abs(dx)
                                dragHorizontal = !dragVertical
                            }
                            // At density 2 the slop is 48px, so a finger 100px down gives dragY
                            // 52; upward travel clamps to 0.
                            if (dragVertical) dragY = (dy - horizontalDragIntentSlopPx).coerceAtLeast(0f)
                        }
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL,
                        -> {
                            // On release, a vertical drag beyond 160dp closes the sheet; anything
                            // shorter, or a horizontal gesture, springs back to 0.
                            if (dragVertical && dragY > dragCloseThresholdPx) {
                                startExit(scope, phaseState, entry, dragState, screenH, onClose)
                            } else {
                                dragY = 0f
                            }
                            dragVertical = false
                            dragHorizontal = false
                            // Cleared so a later MOVE without a fresh DOWN cannot restart a drag.
                            dragAllowed = false
                        }
                    }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 导航行：轻拖条（仅视觉）
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier
                            .padding(top = 17.dp)
                            .size(48.dp, 6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color.White.copy(alpha = 0.30f)),
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // 标题行：左标题+副标题，右侧总次数
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("魔镜额度明细", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(2.dp))
                    Text("系统优先为您抵扣快到期的额度", color = hex(0xFFCC00), fontSize = 12.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The same width-based scale sizes the bar icon and the total's font, so the
                    // two keep their proportion.
                    MirrorQuotaBars(sheetScale)
                    Text(total.toString(), color = Color.White, fontSize = (26 * sheetScale).sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(18.dp))
            // 卡片滚动区：加载中、空态或额度列表
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(listState),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The spinner shows only while loading with nothing to list, so restored cached
                // lots stay visible during a reload.
                if (loading && lots.isEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.padding(vertical = 40.dp), color = Color.White)
                } else if (lots.isEmpty()) {
                    Text(
                        "当前暂无魔镜额度，购买或邀请好友，即可继续使用。",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 18.dp)
                            .background(hex(0x7A7A7A), RoundedCornerShape(24.dp))
                            .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.20f), Color.White.copy(alpha = 0.10f))), RoundedCornerShape(24.dp))
                            .padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        lots.forEachIndexed { i, lot ->
                            LotRow(lot)
                            // The divider sits only between rows, never after the last one.
                            if (i < lots.lastIndex) HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.10f))
                        }
                    }
                }
            }
            // 购买按钮吸底，不随列表滚动
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 20.dp)
                    .height(52.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(hex(0x7A7A7A), RoundedCornerShape(20.dp))
                    .clickable { onBuy() },
                contentAlignment = Alignment.Center,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    PlusCircleFillIcon(Modifier.size(18.dp))
                    Text("购买魔镜额度", color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** 琥珀色圆 + 白色加号（按钮内图标）。 */
@Composable
private fun PlusCircleFillIcon(modifier: Modifier = Modifier) {
    // Two 9x2dp white bars cross to form the plus over a circle that fills whatever size the
    // modifier gives.
    val amber = hex(0xFFCC00)
    Box(modifier, contentAlignment = Alignment.Center) {
        Box(Modifier.fillMaxSize().clip(CircleShape).background(amber))
        Box(Modifier.size(9.dp, 2.dp).background(Color.White))
        Box(Modifier.size(2.dp, 9.dp).background(Color.White))
    }
}

/**
 * Tried in order by parseDate. A value with milliseconds fails the first pattern on the trailing
 * fraction and is parsed by the third. A value with a zone or offset matches none and is shown as
 * permanent.
 */
private val dateFmts = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"),
)

/**
 * Icon, title and expiry line sit on the left; a weighted spacer pushes the count and days-left
 * column to the right edge.
 */
@Composable
private fun LotRow(lot: MirrorQuotaLot) {
    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            Icon(painter = painterResource(id = lotIconRes(lot)), contentDescription = null, modifier = Modifier.size(17.dp), tint = hex(0xFFCC00))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(lotTitle(lot), color = Color.White.copy(alpha = 0.9f), fontSize = 16.sp)
                Text(expiryLine(lot), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
        }
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text("${lot.remainingCount ?: 0}次", color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp)
            Text(remainDays(lot), color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp)
        }
    }
}

/** 图标按 remark 关键词优先级选择。 */
private fun lotIconRes(lot: MirrorQuotaLot): Int {
    // A null remark becomes empty and falls through to the new-user icon. The first matching
    // branch wins, so a remark containing both the monthly and invite keywords gets the monthly
    // icon. The fourth and fifth branches share one icon, and so do the last two.
    val r = lot.remark ?: ""
    return when {
        r.contains("包月") || r.contains("连续") -> com.torsabex.emonote.R.drawable.ic_quota_monthly
        r.contains("邀请") || r.contains("推广") -> com.torsabex.emonote.R.drawable.ic_quota_invite
        r.contains("代理") -> com.torsabex.emonote.R.drawable.ic_quota_agent
        r.contains("首订") || r.contains("首") -> com.torsabex.emonote.R.drawable.ic_quota_first_sub
        r.contains("订阅") || r.contains("购买") || r.contains("套餐") -> com.torsabex.emonote.R.drawable.ic_quota_first_sub
        r.contains("新客") || r.contains("新人") || r.contains("注册") -> com.torsabex.emonote.R.drawable.ic_quota_newbie
        else -> com.torsabex.emonote.R.drawable.ic_quota_newbie
    }
}

/**
 * The title text comes wholly from MirrorQuotaPresentation.title.
 */
private fun lotTitle(lot: MirrorQuotaLot): String = MirrorQuotaPresentation.title(lot)

private fun expiryLine(lot: MirrorQuotaLot): String {
    // A missing expiry and an unparseable one both read as permanently valid, the same as
    // remainDays below.
    val s = lot.expiresAt ?: return "永久有效"
    val d = parseDate(s) ?: return "永久有效"
    return "将于 ${ymd(d)} 失效"
}

private fun remainDays(lot: MirrorQuotaLot): String {
    val s = lot.expiresAt ?: return "永久"
    val d = parseDate(s) ?: return "永久"
    // Both sides are LocalDate in the device's default zone, so time of day is ignored: an expiry
    // tomorrow gives 1 ("剩1天"), today gives 0, and an earlier date gives a negative value and
    // shows as expired.
    val days = ChronoUnit.DAYS.between(LocalDate.now(), d)
    return when {
        days < 0 -> "已过期"
        days == 0L -> "今日到期"
        else -> "剩${days}天"
    }
}

/**
 * Any exception from a pattern moves on to the next one; the first success wins, and null means no
 * pattern matched.
 */
private fun parseDate(s: String): LocalDate? = dateFmts.firstNotNullOfOrNull { try { LocalDateTime.parse(s, it).toLocalDate() } catch (e: Exception) { null } }

private fun ymd(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))

/** 4 条圆角竖条图标，按 scale 缩放。 */
@Composable
private fun MirrorQuotaBars(scale: Float = 1f) {
    // Fixed bar heights in dp, multiplied by scale; at 1.18 the tallest bar is about 15.9dp, still
    // inside the 23.6dp-high row.
    val heights = listOf(6.55f, 13.466f, 8.447f, 4.911f)
    Row(Modifier.size((15 * scale).dp, (20 * scale).dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        heights.forEach { h ->
            Box(Modifier.width((1.82f * scale).dp).height((h * scale).dp).clip(RoundedCornerShape(50)).background(hex(0xFFCC00)))
        }
    }
}

// 先把当前拖动位置同步到 entry，再滑出屏幕并延迟关闭
private fun startExit(
    scope: CoroutineScope,
    phase: MutableState<String>,
    entry: Animatable<Float, AnimationVector1D>,
    drag: State<Float>,
    screenH: Float,
    onClose: () -> Unit,
) {
    // Only a resting sheet can exit, so a tap during the slide-in, or a second trigger while
    // leaving, does nothing.
    if (phase.value != "resting") return
    // runBlocking blocks the calling thread until the snap is done, so entry already holds the
    // current drag offset when the phase turns to leaving; y then switches source without a jump.
    runBlocking { entry.snapTo(max(0f, drag.value)) }
    phase.value = "leaving"
    // Runs in the composition's scope: a 200ms slide-out, then a 180ms pause, then onClose, about
    // 380ms in all. If the drawer leaves composition first, the coroutine is cancelled and onClose
    // is never called.
    scope.launch {
        entry.animateTo(screenH, tween(200, easing = FastOutSlowInEasing))
        delay(180)
        onClose()
    }
}
