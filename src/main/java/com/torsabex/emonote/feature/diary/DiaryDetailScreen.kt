package com.torsabex.emonote.feature.diary

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.torsabex.emonote.core.network.RemoteImage
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.mirror.MirrorQuotaDetailDrawer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

internal fun setShowQuota(showQuota: MutableState<Boolean>, value: Boolean) {
    showQuota.value = value
}

internal fun setShowSubscribe(showSubscribe: MutableState<Boolean>, value: Boolean) {
    showSubscribe.value = value
}

/**
 * 笔记本页：日记扇形卡片（左右拖动、惯性滚动）、日历筛选、镜像额度与到账横幅；
 * 点卡片打开日记，「写日记」新建，长按删除。
 */
@Composable
fun DiaryDetailScreen(
    folderId: Long?,
    title: String,
    coverUrl: String? = null,
    onBack: () -> Unit,
    autoEnter: Boolean = false,
    vm: DiaryDetailViewModel = hiltViewModel(),
) {
    val entries by vm.entries.collectAsState()
    // loaded separates "still loading" from "folder is empty": the spinner shows only while the
    // list is empty and loaded is false.
    val loaded by vm.loaded.collectAsState()
    val pendingIds by vm.pendingIds.collectAsState()
    val unseenIds by vm.unseenIds.collectAsState()
    val quotaTotal by vm.quotaTotal.collectAsState()
    val quotaToast by vm.quotaToast.collectAsState()
    val quotaDirty by vm.quotaDirty.collectAsState()
    val calendarResults by vm.calendarResults.collectAsState()
    val calendarDates by vm.calendarDates.collectAsState()
    val calendarLoading by vm.calendarLoading.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed on folderId, so this runs once per folder rather than on every recomposition, and runs
    // again when the folder changes.
    LaunchedEffect(folderId) {
        vm.load(folderId)
        vm.resumePendingMirrors()
        vm.refreshMirrorStageFromCache()
        vm.refreshUnseen()
    }
    // The arrival banner plays only while the page is resumed.
    LifecycleResumeEffect(Unit) {
        vm.setQuotaPresentationVisible(true)
        vm.resumeQuotaCheck()
        // The resume block must end with the pause-or-dispose result, and PauseOrDisposeEffect
        // returns it.
        PauseOrDisposeEffect(this, vm)
    }

    // 入场：卡片放大淡入，扇面展开；自动进入时直接到位。
    val cardScale = remember { Animatable(if (autoEnter) 1f else 0.92f) }
    // With autoEnter every value starts at 1, so the first frame is already fully in place.
    val cardAlpha = remember { Animatable(if (autoEnter) 1f else 0f) }
    val entranceFan = remember { Animatable(if (autoEnter) 1f else 0f) }
    // Keyed on Unit, so the entrance plays once. Scale and alpha run as child coroutines alongside
    // the fan animation.
    LaunchedEffect(Unit) {
        launch { animateCardScaleIn(cardScale) }
        launch { animateCardAlphaIn(cardAlpha) }
        animateFanEntrance(entranceFan)
    }
    // Scale and fade run together. onBack runs once the fade ends and does not wait for the scale
    // child.
    val leave: () -> Unit = {
        scope.launch {
            launch { animateCardScaleOut(cardScale) }
            animateCardAlphaOut(cardAlpha)
            onBack()
        }
    }

    // (entry, key): entry null = a new diary.
    var writing by remember { mutableStateOf<Pair<DiaryDTO?, Long>?>(null) }
    // Incremented on every open, so the write screen re-initialises even when the same diary is
    // opened again, or a second new diary with no id.
    var writeKey by remember { mutableLongStateOf(0L) }
    var showCalendar by remember { mutableStateOf(false) }
    val showQuota = remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<DiaryDTO?>(null) }
    // True while any overlay is up. It disables the page's back handler and is passed to the fan's
    // drag handling.
    val overlayVisible = writing != null || showCalendar || showQuota.value || deleting != null

    // Entries with id ≤ 0 open without clearing an unseen mark. writeKey is bumped before writing
    // is set, so each open carries a fresh key.
    val open: (DiaryDTO?) -> Unit = { entry ->
        scope.launch {
            openOrCreateEntry(
                entry,
                onOpen = { d ->
                    if (d.id > 0) vm.clearUnseen(d.id)
                    writeKey += 1
                    writing = d to writeKey
                },
                onCreate = {
                    writeKey += 1
                    writing = null to writeKey
                },
            )
        }
    }

    // Disabled under an overlay, so back goes to that overlay's own handler instead of leaving the
    // page.
    BackHandler(enabled = !overlayVisible) { leave() }

    // The whole page scales and fades with the entrance and leave animations.
    Box(
        Modifier.fillMaxSize().background(AppColor.loginBackground)
            // Taps on empty parts of the page must not reach the home grid underneath.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .graphicsLayer { scaleX = cardScale.value; scaleY = cardScale.value; alpha = cardAlpha.value },
    ) {
        // A null or empty cover draws nothing. Otherwise it sits behind the content at 25% alpha.
        if (!coverUrl.isNullOrEmpty()) {
            RemoteImage(coverUrl, Modifier.fillMaxSize().graphicsLayer { alpha = 0.25f })
        }
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    Icons.Filled.ChevronLeft, contentDescription = "返回", tint = Color.White,
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(AppColor.phoneButtonFill).clickable { leave() },
                )
                Text(
                    title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                Box {
                    // A tap calls onBookletEntered at once, and the quota drawer opens only after
                    // showQuotaAfterDelay's delay.
                    Text(
                        "魔镜 $quotaTotal 次", color = Color.White, fontSize = 13.sp,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(AppColor.phoneButtonFill)
                            .clickable { vm.onBookletEntered(); scope.launch { showQuotaAfterDelay(showQuota) } }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                    // Red dot shown while the quota is marked dirty.
                    if (quotaDirty) {
                        Box(Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(hex(0xD9483B)))
                    }
                }
                // The drawer opens at once while openCalendar loads this folder's dates;
                // calendarLoading drives its spinner.
                Icon(
                    Icons.Filled.CalendarMonth, contentDescription = "日历", tint = Color.White,
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(AppColor.phoneButtonFill)
                        .clickable { showCalendar = true; vm.openCalendar(folderId) }.padding(7.dp),
                )
            }

            Box(Modifier.fillMaxWidth().weight(1f)) {
                when {
                    // A non-empty list is shown even before loaded turns true.
                    entries.isEmpty() && !loaded -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
                    entries.isEmpty() -> Text("这个文件夹还没有日记", color = AppColor.textOnDark, modifier = Modifier.align(Alignment.Center))
                    else -> DiaryFan(
                        entries = entries,
                        pendingIds = pendingIds,
                        unseenIds = unseenIds,
                        fanProgress = entranceFan.value,
                        overlayVisible = overlayVisible,
                        onOpen = { open(it) },
                        onDelete = { deleting = it },
                    )
                }
            }

            Text(
                "写日记", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 24.dp)
                    .clip(RoundedCornerShape(50)).background(Color.White).clickable { open(null) }
                    .padding(horizontal = 40.dp, vertical = 12.dp),
            )
        }

        // Shown while quotaToast is non-null, fading in and out.
        AnimatedVisibility(
            visible = quotaToast != null,
            enter = fadeIn(), exit = fadeOut(),
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 60.dp),
        ) {
            Text(
                quotaToast.orEmpty(), color = Color.White, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(hex(0x5695F8)).padding(horizontal = 18.dp, vertical = 10.dp),
            )
        }
    }

    if (showCalendar) {
        BackHandler { showCalendar = false }
        // Back and onClose only hide the drawer. Picking a result hides it before opening the
        // entry, so just one overlay is up.
        CalendarFilterDrawer(
            results = calendarResults,
            diaryDates = calendarDates,
            isLoading = calendarLoading,
            onSelect = { date -> vm.loadCalendarResults(folderId, date) },
            onOpen = { d -> showCalendar = false; open(d) },
            onClose = { showCalendar = false },
        )
    }

    if (showQuota.value) {
        BackHandler { setShowQuota(showQuota, false) }
        MirrorQuotaDetailDrawer(onClose = { setShowQuota(showQuota, false) })
    }

    // Confirm deletes by id and closes the dialog; dismiss and cancel only close it.
    deleting?.let { d ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除这篇日记？") },
            text = { Text("删除后无法恢复") },
            confirmButton = { TextButton(onClick = { vm.deleteEntry(d.id); deleting = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } },
        )
    }

    // Leaving the write screen by back or onBack reloads the folder, so edits and new entries show
    // up.
    writing?.let { (d, key) ->
        BackHandler { writing = null; vm.load(folderId) }
        // mirrorEnabled is true only for a saved entry that is mirror-locked or has a non-empty
        // report. Together with mirrorUsed it makes the write screen read-only.
        DiaryWriteScreen(
            folderId = folderId,
            diaryId = d?.id,
            initialTitle = d?.title.orEmpty(),
            initialContent = d?.content.orEmpty(),
            initialContentRich = d?.contentRich,
            mirrorEnabled = d != null && (d.mirrorLocked == true || !d.mirrorReport.isNullOrEmpty()),
            mirrorUsed = d?.mirrorUsed == 1,
            mirrorReport = d?.mirrorReport,
            onBack = { writing = null; vm.load(folderId) },
            initialModified = d?.displayModifiedAt,
            editKey = key,
            onDelete = vm::deleteEntry,
        )
    }
}

/** The entries as a fan of cards: dragged sideways, flung with inertia, settling on one card. */
@Composable
private fun DiaryFan(
    entries: List<DiaryDTO>,
    pendingIds: Set<Long>,
    unseenIds: Set<Long>,
    fanProgress: Float,
    overlayVisible: Boolean,
    onOpen: (DiaryDTO) -> Unit,
    onDelete: (DiaryDTO) -> Unit,
) {
    // position is measured in cards, from 0 to maxScroll. stepPx is the drag distance of one card.
    val scroller = remember { FanScrollerState() }
    val stepPx = with(LocalDensity.current) { 120.dp.toPx() }
    // Last card index, never below 0. For example, 5 entries give the range 0..4.
    val maxScroll = (entries.size - 1).coerceAtLeast(0).toFloat()
    // The bounds are reassigned on every composition so they follow the list size.
    scroller.lowerBound = 0f
    scroller.upperBound = maxScroll
    // Bumped each time motion stops, which restarts the snap effect below.
    var settle by remember { mutableIntStateOf(0) }

    LaunchedEffect(scroller) {
        snapshotFlow { scroller.isRunning }.collect(FanScrollerCollector(scroller))
    }
    LaunchedEffect(scroller) {
        // Each stop (running turning false) bumps settle.
        scroller.onRunningStateChanged = { running -> if (!running) settle += 1 }
        observeFanScrollerRunning(scroller)
    }
    // When the motion stops, the fan eases onto the nearest card.
    LaunchedEffect(settle, maxScroll) {
        // Rounds to the nearest card and clamps: 2.6 becomes 3, and after the list shrinks to 4
        // entries 4.0 becomes 3. Keyed on maxScroll so a deletion also pulls the fan back into
        // range.
        val target = scroller.position.roundToInt().toFloat().coerceIn(0f, maxScroll)
        if (target != scroller.position) animate(scroller.position, target) { v, _ -> scroller.dragTo(v) }
    }

    // The caller shows the fan only for a non-empty list, so lastIndex is at least 0.
    val selected = scroller.position.roundToInt().coerceIn(0, entries.lastIndex)
    Box(
        Modifier.fillMaxSize().pointerInput(overlayVisible, stepPx, maxScroll) {
            handleFanDrag(overlayVisible, scroller, stepPx, maxScroll, 0.5f, 0.5f)
        },
        contentAlignment = Alignment.Center,
    ) {
        // Far cards first, so the selected card is drawn on top.
        entries.indices.sortedByDescending { kotlin.math.abs(it - scroller.position) }.forEach { i ->
            val d = entries[i]
            // Signed distance from the current position, in cards. Cards more than 4 away are not
            // composed.
            val rel = i - scroller.position
            if (kotlin.math.abs(rel) > 4f) return@forEach
            Box(Modifier.width(260.dp).height(360.dp)) {
                // At full fan, a card one step away shifts 0.55 × stepPx sideways (66 dp for 120
                // dp) and 14 px down; two steps away it drops 56 px. Alpha falls 0.2 per card:
                // 1.0, 0.8, 0.6. A fanProgress of 0 stacks every card in the centre.
                DiaryDetailScreenContent(
                    expanded = i == selected,
                    diary = d,
                    offsetX = rel * stepPx * 0.55f * fanProgress,
                    offsetY = rel * rel * 14f * fanProgress,
                    index = i,
                    selected = i == selected,
                    alpha = (1f - kotlin.math.abs(rel) * 0.2f).coerceIn(0f, 1f),
                    modifier = Modifier.fillMaxSize().pointerInput(d.id) {
                        // Tap opens the entry; long press asks to delete it.
                        detectTapGestures(onTap = { onOpen(d) }, onLongPress = { onDelete(d) })
                    },
                    title = d.title?.takeIf { it.isNotBlank() } ?: "无题",
                    tags = null,
                    images = null,
                    progress = (d.mirrorClarityPercent ?: 0) / 100f,
                    columns = 1,
                    rows = 6,
                    count = entries.size,
                )
                // An unseen report outranks a pending one, and the badge is drawn only on the
                // selected card.
                val badge = when {
                    d.id in unseenIds -> "新报告"
                    d.id in pendingIds -> "生成中"
                    else -> null
                }
                if (badge != null && i == selected) {
                    Text(
                        badge, color = Color.White, fontSize = 11.sp,
                        modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)
                            .clip(RoundedCornerShape(50)).background(if (d.id in unseenIds) hex(0xD9483B) else hex(0x5695F8))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
        }
    }
}
