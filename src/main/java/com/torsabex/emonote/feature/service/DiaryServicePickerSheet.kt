/*
 * Shows a bottom sheet that lists diaries grouped by folder. Picking a diary reports its id, and
 * the optional per-folder card reports a folder id for a new diary. DiaryServicePickerSheet moves
 * through three phases, "entering", "resting" and "leaving". An Animatable runs from 1 to 0 on
 * open and from 0 to 1 on close, and the sheet's vertical offset comes from the phase, that value
 * and the current drag distance. Raw touch events are observed to turn downward drags into offset.
 * Releasing past a threshold, or tapping the backdrop, calls diaryServicePickerSheetExit, which
 * acts only while resting, slides the sheet out and then calls onDismiss. FolderSection draws a
 * collapsible folder with DiaryCardItem rows, whose text comes from formatDate, formatTime and
 * excerpt.
 */
package com.torsabex.emonote.feature.service

import android.view.MotionEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.diary.data.DiaryFolderDTO
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Builds a year/month/day label from a "y-m-d" string, stripping leading zeros from month and day,
 * so "03" becomes "3" and "07" becomes "7". Null or empty input gives "", which DiaryCardItem
 * reads as "no date". Input that doesn't split into exactly three parts is returned unchanged.
 */
private fun formatDate(ymd: String?): String {
    if (ymd.isNullOrEmpty()) return ""
    val parts = ymd.split("-")
    if (parts.size != 3) return ymd
    val y = parts[0]
    val m = parts[1].trimStart('0')
    val d = parts[2].trimStart('0')
    return "${y}年${m}月${d}日"
}

/**
 * Pulls an "HH:mm" string out of a timestamp. It first cuts at "Z" and then at ".", and keeps five
 * characters. For example, "…T09:05:33.120Z" becomes "09:05:33.120", then "09:05:33", then
 * "09:05". Anything shorter than five characters after cleaning gives null, and then no time is
 * shown.
 */
private fun formatTime(createdAt: String?): String? {
    if (createdAt.isNullOrEmpty()) return null
    // "T" is checked before a space, so an ISO-style timestamp splits at the date/time separator.
    // Text with neither marker is treated as already being the time part.
    val timePart = when {
        createdAt.contains("T") -> createdAt.substringAfter("T")
        createdAt.contains(" ") -> createdAt.substringAfter(" ")
        else -> createdAt
    }
    val cleaned = timePart.substringBefore("Z").substringBefore(".")
    return if (cleaned.length >= 5) cleaned.take(5) else null
}

/**
 * snippet wins over content even when it is blank, because the elvis chain only falls through on
 * null. After trimming, an empty result is replaced by the placeholder text, so the preview line
 * is never empty.
 */
private fun excerpt(d: DiaryDTO): String {
    val text = (d.snippet ?: d.content ?: "").trim()
    return text.ifEmpty { "（无正文）" }
}

/**
 * groups supplies one folder plus its diaries per entry. onPick receives a diary id. onNewDiary
 * receives a folder id, and when it is null no "new" card is drawn in any folder.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DiaryServicePickerSheet(
    groups: List<DiaryGroup>,
    onDismiss: () -> Unit,
    onPick: (Long) -> Unit,
    onNewDiary: ((Long) -> Unit)? = null,
) {
    val density = LocalDensity.current
    val sheetHeightFactor = 0.93f
    // On release, a vertical drag whose offset is past 160dp dismisses the sheet; anything shorter
    // snaps back.
    val exitThresholdPx = with(density) { 160.dp.toPx() }
    // A drag is classified only after the pointer has moved farther than both this and the system
    // touch slop. The same amount is then subtracted from the offset so the sheet does not jump
    // when the drag starts.
    val dragActivationThresholdPx = with(density) { 24.dp.toPx() }
    // Once the list has scrolled, a drag can still start, but only if the down event's raw screen
    // Y is at or above this distance.
    val headerDragZonePx = with(density) { 190.dp.toPx() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // phase: "entering", "resting" or "leaving"
    val phaseState = remember { mutableStateOf("entering") }
    var phase by phaseState
    // Downward drag distance in pixels, already reduced by the activation threshold; it is added
    // to the sheet's offset.
    var dragRaw by remember { mutableFloatStateOf(0f) }
    var dragStartRawX by remember { mutableFloatStateOf(0f) }
    var dragStartRawY by remember { mutableFloatStateOf(0f) }
    // Set once per gesture: after classification, exactly one of isVerticalDrag and
    // rejectedHorizontalDrag is true until the next down, up or cancel.
    var isVerticalDrag by remember { mutableStateOf(false) }
    var rejectedHorizontalDrag by remember { mutableStateOf(false) }
    var drawerDragEligible by remember { mutableStateOf(false) }

    // 1 means shifted down by the full available height and 0 means in place. It starts at 1 so
    // the first frame draws the sheet off-screen.
    val entry = remember { Animatable(1f) }
    fun exitSheet() = diaryServicePickerSheetExit(scope, phaseState, entry, onDismiss)

    // Runs once. Only after the 300ms slide-in does the phase become "resting", which unlocks drag
    // handling and the exit function.
    LaunchedEffect(Unit) {
        entry.animateTo(0f, tween(300, easing = FastOutSlowInEasing))
        phase = "resting"
    }

    // All folders start expanded, also those that load after the sheet opened
    val folderIds = groups.map { it.folder.folderId }.toSet()
    // Keyed on the folder id set, so a new or removed folder resets every folder to expanded and
    // drops manual collapses. An unchanged set keeps the user's choices across recompositions.
    val expandedFolders = remember(folderIds) { mutableStateOf(folderIds) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val heightPx = with(density) { maxHeight.toPx() }
        // The sheet is 93% of the available height; for example, 800px available gives a 744px
        // sheet.
        val sheetHeightPx = heightPx * sheetHeightFactor
        // Full-size backdrop placed under the sheet. Tapping it requests the exit, with no ripple,
        // and is ignored unless the phase is "resting".
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(interactionSource = null, indication = null) { exitSheet() },
        )

        // For example, with heightPx 800 and entry at 0.5 while entering, the offset is 400px.
        // While leaving, the offset starts from the drag position and adds the exit slide. While
        // resting, only a non-negative drag offset applies.
        val offsetPx = when (phase) {
            "entering" -> heightPx * entry.value
            "leaving" -> dragRaw + heightPx * entry.value
            "resting" -> dragRaw.coerceAtLeast(0f)
            else -> 0f
        }

        // Bottom-aligned, so a positive offset pushes the sheet down toward and past the bottom
        // edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { sheetHeightPx.toDp() })
                .align(Alignment.BottomCenter)
                .offset(y = with(density) { offsetPx.toDp() })
                .clip(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .background(hex(0x6B6B6BL), RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .navigationBarsPadding()
                .padding(bottom = 16.dp)
                .motionEventSpy { event ->
                    if (phase != "resting") return@motionEventSpy
                    // motionEventSpy only observes events and consumes none of them, so list
                    // scrolling and card clicks keep working alongside the sheet drag. Events are
                    // ignored outside "resting".
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            dragStartRawX = event.rawX
                            dragStartRawY = event.rawY
                            isVerticalDrag = false
                            rejectedHorizontalDrag = false
                            // If the list is at its top, a drag can start anywhere on the sheet.
                            // Otherwise it can start only in the header zone, so dragging down
                            // inside a scrolled list scrolls the list instead.
                            drawerDragEligible = !listState.canScrollBackward || event.rawY <= headerDragZonePx
                        }

                        MotionEvent.ACTION_MOVE -> {
                            val totalDx = event.rawX - dragStartRawX
                            val totalDy = event.rawY - dragStartRawY
                            // The drag is classified once, by the larger axis. For example, at
                            // density 3 with a touch slop of 8px, the threshold is max(8, 72) =
                            // 72px. A move of dx=10, dy=80 (hypot ≈ 80.6) counts as vertical,
                            // while dx=75, dy=30 is rejected for the rest of the gesture.
                            if (
                                drawerDragEligible &&
                                !isVerticalDrag &&
                                !rejectedHorizontalDrag &&
                                hypot(totalDx, totalDy) > maxOf(touchSlop, dragActivationThresholdPx)
                            ) {
                                isVerticalDrag = abs(totalDy) > abs(totalDx)
                                rejectedHorizontalDrag = !isVerticalDrag
                            }
                            if (isVerticalDrag) {
                                // With a 72px threshold, a dy of 200 gives a 128px offset. Upward
                                // movement clamps to 0, so the sheet never rises above its resting
                                // place.
                                dragRaw = (totalDy - dragActivationThresholdPx).coerceAtLeast(0f)
                            }
                        }

                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> {
                            // On a successful exit, dragRaw is left as it is, so the leaving
                            // animation continues from the dragged position. Otherwise the sheet
                            // snaps back with no animation. Cancel is handled the same way as up.
                            if (isVerticalDrag && dragRaw > exitThresholdPx) exitSheet() else dragRaw = 0f
                            isVerticalDrag = false
                            rejectedHorizontalDrag = false
                            drawerDragEligible = false
                        }
                    }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Drag Handle Header
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(17.dp))
            // Pill-shaped drag handle at the top of the sheet.
            Box(
                modifier = Modifier
                    .width(48.dp)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(hex(0xFFFFFFL, 0.3f)),
            )
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(24.dp))
            
            // Header
            Text(
                "选择笔记开启服务",
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(24.dp))

            // With no groups, only placeholder text is shown, and the list and its scroll state
            // are never used.
            if (groups.isEmpty()) {
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(60.dp))
                Text("暂无日记", color = hex(0x7B7B7BL), fontSize = 14.sp)
            } else {
                // weight with fill = false gives the list at most the remaining height without
                // forcing it to fill, so short content stays compact. Folders are spaced 48dp
                // apart.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(48.dp),
                ) {
                    // One lazy item per folder, keyed by folder id so each folder keeps its item
                    // state when groups are reordered.
                    groups.forEach { g ->
                        val fid = g.folder.folderId
                        val isExp = expandedFolders.value.contains(fid)
                        // The toggle builds a new set instead of changing the existing one in
                        // place. Assigning a different object is what makes the state change
                        // trigger recomposition.
                        item(key = "folder-$fid") {
                            FolderSection(
                                dto = g.folder,
                                diaries = g.diaries,
                                expanded = isExp,
                                onToggle = {
                                    val m = expandedFolders.value.toMutableSet()
                                    if (m.contains(fid)) m.remove(fid) else m.add(fid)
                                    expandedFolders.value = m
                                },
                                onPick = onPick,
                                onNewDiary = if (onNewDiary != null) { { onNewDiary(fid) } } else null,
                            )
                        }
                    }
                    // Trailing 32dp item that gives the last folder breathing room above the
                    // sheet's bottom padding. The 48dp spacing also applies before it.
                    item {
                        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(32.dp).background(Color.Transparent))
                    }
                }
            }
        }
    }
}

/**
 * Header row that toggles expansion, followed by an animated body holding the optional new-diary
 * card and the folder's diary cards.
 */
@Composable
internal fun FolderSection(
    dto: DiaryFolderDTO,
    diaries: List<DiaryDTO>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onPick: (Long) -> Unit,
    onNewDiary: (() -> Unit)?,
) {
    androidx.compose.foundation.layout.Column(horizontalAlignment = Alignment.Start) {
        // The chevron points down when expanded and rotates to -90 degrees when collapsed,
        // animating over 200ms.
        val angle by animateFloatAsState(
            targetValue = if (expanded) 0f else -90f,
            animationSpec = tween(200),
            label = "chevron"
        )
        // Remembered with no indication, so tapping the header gives no ripple but still toggles.
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(interactionSource, null, onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = androidx.compose.ui.graphics.Color.White,
                )
                // Folders with an empty name show a default folder label.
                Text(
                    dto.name.ifEmpty { "默认文件夹" },
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 16.sp,
                )
            }
            // Weighted spacer that pushes the chevron to the far end of the header row.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(angle),
                    tint = androidx.compose.ui.graphics.Color.White,
                )
            }
        }

        // One easing curve shared by the expand/shrink and fade transitions, all 200ms, matching
        // the chevron's duration.
        val easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(animationSpec = tween(200, easing = easing)) + fadeIn(animationSpec = tween(200, easing = easing)),
            exit = shrinkVertically(animationSpec = tween(200, easing = easing)) + fadeOut(animationSpec = tween(200, easing = easing)),
        ) {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.padding(top = 30.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // New Diary Card
                if (onNewDiary != null) {
                    // Appears first in the folder's body, and only when a new-diary callback was
                    // supplied for this folder.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(hex(0x7A7A7AL))
                            .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
                            .clickable { onNewDiary() }
                            .padding(horizontal = 25.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = hex(0xFFFFFFL, 0.6f)
                        )
                        Text(
                            "新建笔记",
                            color = hex(0xFFFFFFL, 0.6f),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Diaries are drawn in the order given, each reporting its own id through onPick.
                diaries.forEach { diary ->
                    DiaryCardItem(diary, onPick)
                }
            }
        }
    }
}

@Composable
private fun DiaryCardItem(dto: DiaryDTO, onClick: (Long) -> Unit) {
    // Any stage other than exactly "draft", including null, counts as complete; only drafts get
    // the warning badge.
    val complete = dto.mirrorStageResolved != "draft"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(hex(0x7A7A7AL))
            .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
            .clickable { onClick(dto.id) }
            .padding(start = 25.dp, top = 13.dp, end = 24.dp, bottom = 12.dp)
    ) {
        // Row top containing title and draft badge
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A null or empty title both show the same placeholder title.
            val diaryTitle = dto.title?.ifEmpty { "无标题" } ?: "无标题"
            Text(
                diaryTitle,
                modifier = Modifier.weight(1f),
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Badge for drafts
            if (!complete) {
                // Warning badge at the end of the title row; the title's weight keeps room for it
                // by ellipsizing long titles.
                Text(
                    "！需继续补充",
                    color = hex(0xFF3B30L),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // Content preview layout
        Text(
            excerpt(dto),
            color = hex(0xFFFFFFL, 0.6f),
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Meta label
        val dateText = formatDate(dto.diaryDate)
        val timeText = formatTime(dto.createdAt)
        // The meta row is left out entirely when there is neither a date nor a time, so it takes
        // no space.
        if (dateText.isNotEmpty() || timeText != null) {
            Row(Modifier.alpha(0.5f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                if (dateText.isNotEmpty()) Text(dateText, color = androidx.compose.ui.graphics.Color.White, fontSize = 12.sp)
                if (timeText != null) Text(timeText, color = androidx.compose.ui.graphics.Color.White, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Starts the slide-out and calls onDismiss when it finishes. It returns at once unless the phase
 * is "resting", which ignores taps during the entry animation and repeated calls while already
 * leaving.
 */
internal fun diaryServicePickerSheetExit(
    sc: CoroutineScope,
    phase: MutableState<String>,
    entry: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
) {
    if (phase.value != "resting") return
    // entry is reset to 0 before the phase changes, so the first "leaving" frame draws the sheet
    // exactly at its dragged position.
    runBlocking { entry.snapTo(0f) }
    phase.value = "leaving"
    // Over 220ms, entry rises to 1, moving the sheet one full available height below its dragged
    // position. onDismiss runs 200ms later. The coroutine belongs to the composable's scope, so if
    // that scope is cancelled first, onDismiss is not called.
    sc.launch {
        entry.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
        delay(200)
        onDismiss()
    }
}
