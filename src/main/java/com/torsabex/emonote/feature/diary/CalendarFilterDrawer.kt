/*
 * Shows a bottom drawer that lets the user page through a month calendar, pick a day or clear the
 * pick, and see the diary entries the caller supplies for that filter. The drawer closes on a tap
 * on the dimmed backdrop or on a long enough downward swipe of the panel. CalendarFilterDrawer
 * owns the visible year and month, the selected date and the drag offset. CalendarPanel and its
 * children get these as plain values and report changes back through callbacks. Dates move as
 * zero-padded year-month-day strings built by ymd, the same form that is matched against
 * diaryDates and passed to onSelect.
 */
package com.torsabex.emonote.feature.diary

import android.os.Build
import android.view.MotionEvent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Marks today, the selected "All" filter and the dots under days that have notes.
 */
private val Blue = Color(0xFF5695F8)
/**
 * Default colour for day numbers that are neither selected nor today.
 */
private val DayGray = Color(0xFFD9D9D9)

/**
 * Holds the drawer's state and wires the panel's callbacks to it. The results are only displayed
 * here, never filtered, so the caller must react to onSelect with fresh results and loading flags.
 */
@Composable
fun CalendarFilterDrawer(
    results: List<DiaryDTO>,
    diaryDates: Set<String>,
    isLoading: Boolean,
    onSelect: (dateStr: String?) -> Unit,
    onOpen: (DiaryDTO) -> Unit,
    onClose: () -> Unit,
    blurLayer: GraphicsLayer? = null,
    blurTopOffset: Float = 0f,
) {
    // Remembered, so today's date is read once when the drawer enters composition and the first
    // month and selection stay fixed while it is shown.
    val today = remember { Calendar.getInstance() }
    val curYear = remember { mutableIntStateOf(today.get(Calendar.YEAR)) }
    // Calendar.MONTH is zero-based; adding one gives the 1..12 range that the month stepper, its
    // wrap-around and DaysGrid all expect.
    val curMonth = remember { mutableIntStateOf(today.get(Calendar.MONTH) + 1) }
    // Starts on today rather than null, so "All" is not highlighted at first, and the caller is
    // not told about this first value because onSelect only fires from taps.
    var selected by remember {
        mutableStateOf<String?>(
            ymd(
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH)
            )
        )
    }
    val screenH = LocalConfiguration.current.screenHeightDp
    // For example, an 800dp-tall screen gives a 704dp panel.
    val panelHeight = (screenH * 0.88f).dp
    val dragY = remember { mutableFloatStateOf(0f) }
    // dragY is the raw target set by gestures. The animated copy moves the panel, so a snap back
    // to 0 or a jump to the dismiss offset slides instead of teleporting.
    val animatedDragY = animateFloatAsState(targetValue = dragY.floatValue, label = "calendarDrawerDrag")
    val density = LocalDensity.current
    // When a vertical drag is released, its target offset must exceed this distance for the drawer
    // to close.
    val dismissThresholdPx = with(density) { 160.dp.toPx() }
    // 1.2 times the panel height, so the bottom-aligned panel slides fully out of view when
    // dismissed.
    val panelDismissOffsetPx = with(density) { panelHeight.toPx() } * 1.2f
    val coroutineScope = rememberCoroutineScope()
    // A dedicated source with no indication, so backdrop taps draw no ripple.
    val backdropInteractionSource = remember { MutableInteractionSource() }

    Box(Modifier.fillMaxSize()) {
        // Full-screen dim layer under the panel. A tap anywhere outside the panel closes the
        // drawer.
        Box(
            Modifier
                .fillMaxSize()
                .zIndex(0f)
                .background(Color.Black.copy(alpha = 0.25f))
                .clickable(
                    interactionSource = backdropInteractionSource,
                    indication = null
                ) { onClose() }
        )

        // The wrapped callbacks keep local state and the caller in step. Selection is stored
        // before it is forwarded, drag updates are clamped at 0 so the panel can't be pulled above
        // its resting spot, and a drag end parks the panel at the off-screen offset.
        CalendarPanel(
            panelHeight = panelHeight,
            blurLayer = blurLayer,
            blurTopOffset = blurTopOffset,
            dragOffsetY = animatedDragY,
            dragOffsetTarget = dragY,
            curYear = curYear.intValue,
            curMonth = curMonth.intValue,
            selected = selected,
            results = results,
            diaryDates = diaryDates,
            isLoading = isLoading,
            onYearChange = { curYear.intValue = it },
            onMonthChange = { curMonth.intValue = it },
            onSelect = { d -> selected = d; onSelect(d) },
            onOpen = onOpen,
            dismissThresholdPx = dismissThresholdPx,
            dismissOffsetPx = panelDismissOffsetPx,
            onClose = { coroutineScope.launch { onClose() } },
            onDragUpdate = { dragY.floatValue = it.coerceAtLeast(0f) },
            onDragReset = { dragY.floatValue = 0f },
            onDragEnd = { dragY.floatValue = panelDismissOffsetPx },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .zIndex(1f)
        )
    }
}

/**
 * Gets both the animated offset, used for drawing, and the raw target, used for the release
 * decision. This way the dismiss threshold is tested against where the finger put the panel, not
 * where the animation has reached.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CalendarPanel(
    panelHeight: Dp,
    blurLayer: GraphicsLayer?,
    blurTopOffset: Float,
    dragOffsetY: State<Float>,
    dragOffsetTarget: State<Float>,
    curYear: Int, curMonth: Int,
    selected: String?,
    results: List<DiaryDTO>,
    diaryDates: Set<String>,
    isLoading: Boolean,
    onYearChange: (Int) -> Unit,
    onMonthChange: (Int) -> Unit,
    onSelect: (String?) -> Unit,
    onOpen: (DiaryDTO) -> Unit,
    dismissThresholdPx: Float,
    dismissOffsetPx: Float,
    onClose: () -> Unit,
    onDragUpdate: (Float) -> Unit,
    onDragReset: () -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    val roundedShape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp, bottomEnd = 0.dp, bottomStart = 0.dp)
    // Reading the animated value during composition recomposes the panel on each animation frame.
    val animatedDrag = dragOffsetY.value
    val panelOffsetY = animatedDrag.roundToInt()
    val blurRadiusPx = with(LocalDensity.current) { 20.dp.toPx() }
    val swipeStartEdgePx = with(LocalDensity.current) { 24.dp.toPx() }
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val listScrollState = rememberLazyListState()
    // Starts at +infinity so that, until the list has been placed, every touch counts as above the
    // list and may start a drag.
    val listTopY = remember { mutableFloatStateOf(Float.POSITIVE_INFINITY) }
    // The panel's top in window coordinates, kept up to date so the blur can be aligned with what
    // lies behind the panel.
    val panelTopWindowY = remember { mutableFloatStateOf(0f) }
    val gestureStartX = remember { mutableFloatStateOf(0f) }
    val gestureStartY = remember { mutableFloatStateOf(0f) }
    // These three flags form a per-gesture state machine. They are reset on down and on up or
    // cancel, and at most one of the first two becomes true.
    var isDragGesture by remember { mutableStateOf(false) }
    var isHorizontalGesture by remember { mutableStateOf(false) }
    var canStartDrag by remember { mutableStateOf(false) }
    val panelInteractionSource = remember { MutableInteractionSource() }
    val dayInteractionSource = remember { MutableInteractionSource() }

    // BlurEffect relies on RenderEffect, which exists only from Android 12 (API 31, S).
    val canUseGraphicsLayerBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // Reset list to top when date selection changes.
    LaunchedEffect(selected) {
        // Runs again each time the selection changes, including a switch to "All".
        listScrollState.scrollToItem(0)
    }

    // Order matters in this modifier chain. The offset comes before onGloballyPositioned, so the
    // reported top includes the drag. motionEventSpy watches raw events without consuming them, so
    // the list and the day cells still get them. The empty clickable takes taps on bare panel
    // areas so they don't fall through to the backdrop's close handler.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(panelHeight)
            .offset { IntOffset(0, panelOffsetY) }
            .onGloballyPositioned { panelTopWindowY.floatValue = it.positionInWindow().y }
            .clip(roundedShape)
            .motionEventSpy { event ->
                when (event.actionMasked) {
                    // Stores the raw start point. A drag may start only if the touch begins above
                    // the list or the list is already at its top, so a downward swipe over a
                    // scrolled list scrolls the list.
                    MotionEvent.ACTION_DOWN -> {
                        gestureStartX.floatValue = event.rawX
                        gestureStartY.floatValue = event.rawY
                        isDragGesture = false
                        isHorizontalGesture = false
                        canStartDrag = event.rawY < listTopY.floatValue || !listScrollState.canScrollBackward
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val totalDeltaX = event.rawX - gestureStartX.floatValue
                        val totalDeltaY = event.rawY - gestureStartY.floatValue
                        val touchSlopDistance = hypot(totalDeltaX, totalDeltaY)
                        // The finger must travel farther than the larger of the system touch slop
                        // and 24dp before a direction is chosen.
                        val thresholdDistance = max(touchSlop, swipeStartEdgePx)
                        if (!isDragGesture && !isHorizontalGesture && canStartDrag && touchSlopDistance > thresholdDistance) {
                            // The direction is locked once per gesture. For example, dx 10 and dy
                            // 30 gives a vertical drag, while dx 30 and dy 10 gives a horizontal
                            // gesture, which blocks panel dragging until the finger lifts.
                            isDragGesture = abs(totalDeltaY) > abs(totalDeltaX)
                            isHorizontalGesture = !isDragGesture
                        }
                        if (isDragGesture) {
                            // Subtracts the 24dp start distance so the panel moves from 0 when the
                            // drag locks instead of jumping. At density 3 that is 72px, so a
                            // finger 200px down gives an offset of 128. Upward motion clamps to 0.
                            val adjustedY = (totalDeltaY - swipeStartEdgePx).coerceAtLeast(0f)
                            onDragUpdate(adjustedY)
                        }
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        // ACTION_CANCEL is treated like a lift, so a cancelled vertical drag past
                        // the threshold still closes the drawer. Any other release animates the
                        // panel back to 0.
                        if (isDragGesture && dragOffsetTarget.value > dismissThresholdPx) {
                            onDragEnd()
                            onClose()
                        } else {
                            onDragReset()
                        }
                        // The flags are cleared here so the next gesture starts fresh even if its
                        // down event is missed.
                        isDragGesture = false
                        isHorizontalGesture = false
                        canStartDrag = false
                    }
                }
            }
            .clickable(
                interactionSource = panelInteractionSource,
                indication = null,
                onClick = { /* swallow events */ }
            )
            .then(modifier),
    ) {

        // Draws the caller's layer blurred behind the panel content. Without a layer, or below API
        // 31, this box is left out and only the panel's own background shows.
        if (blurLayer != null && canUseGraphicsLayerBlur) {
            Box(
                Modifier
                    .matchParentSize()
                    .clip(roundedShape)
                    .graphicsLayer {
                        renderEffect = BlurEffect(blurRadiusPx, blurRadiusPx, TileMode.Clamp)
                    }
                    .drawWithContent {
                        // Shifts the layer up by the panel's window top minus blurTopOffset,
                        // taking blurTopOffset as the window y of the layer's origin. For example,
                        // a panel top of 300 and an offset of 100 give -200, so layer row 200
                        // draws at the panel's top edge.
                        val translationY = -(panelTopWindowY.floatValue - blurTopOffset)
                        drawContext.transform.translate(0f, translationY)
                        // The finally block undoes the translation so drawing after this point is
                        // not shifted, even if drawLayer throws.
                        try { drawLayer(blurLayer) } finally {
                            drawContext.transform.translate(0f, -translationY)
                        }
                    }
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(hex(0x6B6B6B), roundedShape)
                .drawWithContent {
                    // Content is drawn first so the border stroke stays on top of it.
                    drawContent()
                    // Subtle border for frosted-glass edge.
                    val stroke = 1.dp.toPx()
                    val r = 32.dp.toPx()
                    val w = size.width
                    // Traces only the top edge and its two 32dp corners, matching roundedShape. It
                    // starts at (0, r), arcs from 180° through 90° to (r, 0), runs straight to w -
                    // r, then arcs from 270° down to (w, r). The sides and bottom get no stroke.
                    val path = Path().apply {
                        moveTo(0f, r)
                        arcTo(Rect(0f, 0f, 2f * r, 2f * r), 180f, 90f, false)
                        lineTo(w - r, 0f)
                        arcTo(Rect(w - 2f * r, 0f, w, 2f * r), 270f, 90f, false)
                    }
                    drawPath(path, Color.White.copy(alpha = 0.2f), style = Stroke(stroke))
                }
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Drag handle bar. It is only drawn; the swipe is detected by the outer
            // motionEventSpy.
            Box(
                Modifier
                    .padding(top = 14.dp, bottom = 12.dp)
                    .size(48.dp, 6.dp)
                    .clip(CircleShape)
                    .background(Color.White)
            )

            // "All" filter that clears the date selection.
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                // Calls onSelect(null) to clear the day filter. The label turns blue only while no
                // day is selected.
                Text(
                    "全部",
                    modifier = Modifier.clickable(interactionSource = dayInteractionSource, indication = null) { onSelect(null) },
                    color = if (selected == null) Blue else Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                )
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The year stepper has no bounds and simply adds or subtracts one.
                Stepper(curYear.toString(), true,
                    onPrev = { onYearChange(curYear - 1) }, onNext = { onYearChange(curYear + 1) })
                Spacer(Modifier.weight(1f))
                // The month wraps at the year edge. For example, next on month 12 sets month 1 and
                // year + 1 in the same tap, so the grid recomposes with both changes together.
                Stepper("${curMonth}月", false,
                    onPrev = {
                        if (curMonth == 1) { onMonthChange(12); onYearChange(curYear - 1) }
                        else onMonthChange(curMonth - 1)
                    },
                    onNext = {
                        if (curMonth == 12) { onMonthChange(1); onYearChange(curYear + 1) }
                        else onMonthChange(curMonth + 1)
                    })
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weekday headers start on Sunday, matching DaysGrid's first column.
                listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                    Text(
                        it,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Adapts the grid's non-null date callback to the panel's nullable one.
            DaysGrid(
                curYear, curMonth, selected, diaryDates,
                onSelect = { d -> onSelect(d) }
            )

            // weight(1f) gives the list all the height left below the grid. Its window top feeds
            // the ACTION_DOWN check that decides whether a swipe may move the panel.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 8.dp)
                    .onGloballyPositioned { listTopY.floatValue = it.positionInWindow().y },
                contentAlignment = Alignment.TopCenter,
            ) {
                // Loading takes priority even when results are non-empty. The empty message
                // depends on whether a day is selected.
                when {
                    isLoading -> CircularProgressIndicator(
                        Modifier.padding(vertical = 24.dp).size(24.dp),
                        color = Color.White, strokeWidth = 2.dp
                    )
                    results.isEmpty() -> Text(
                        if (selected == null) "这个文件夹还没有日记" else "这天还没有笔记",
                        color = Color.White.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(vertical = 24.dp)
                    )
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listScrollState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Items are keyed by id, so ids must be unique within results: LazyColumn
                        // rejects duplicate keys.
                        items(results, key = { it.id }) { d -> ResultCard(d, onClick = onOpen) }
                    }
                }
            }

            // Fixed bottom spacing, followed by a spacer sized to the navigation bar inset.
            Spacer(Modifier.height(37.dp))
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * A label between two chevrons that have no ripple. isYear only changes the label's size and
 * weight.
 */
@Composable
private fun Stepper(
    label: String,
    isYear: Boolean = false,
    onPrev: () -> Unit,
    onNext: () -> Unit
) {
    Row(
        Modifier.padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            Icons.Filled.ChevronLeft,
            "prev",
            modifier = Modifier.size(20.dp).clickable(interactionSource = remember {
                MutableInteractionSource()
            }, indication = null, onClick = onPrev),
            tint = Color.White
        )
        Text(
            label,
            color = Color.White,
            fontSize = if (isYear) 18.sp else 16.sp,
            fontWeight = if (isYear) FontWeight.Bold else FontWeight.Normal
        )
        Icon(
            Icons.Filled.ChevronRight,
            "next",
            modifier = Modifier.size(20.dp).clickable(interactionSource = remember {
                MutableInteractionSource()
            }, indication = null, onClick = onNext),
            tint = Color.White
        )
    }
}

/**
 * Lays out one month as rows of seven cells starting on Sunday, with blank cells before day 1 and
 * after the last day.
 */
@Composable
private fun DaysGrid(
    year: Int, month: Int,
    selected: String?, diaryDates: Set<String>,
    onSelect: (String) -> Unit
) {
    // clear() drops the current time fields before setting the date, so only year, month and day
    // define the instant. The result is recomputed only when year or month changes.
    val firstDayCal = remember(year, month) {
        Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }
    }
    // DAY_OF_WEEK runs from 1 (Sunday) to 7; subtracting one gives the number of leading blank
    // cells, 0..6.
    val firstDayOfWeek = firstDayCal.get(Calendar.DAY_OF_WEEK) - 1  // Sun=0
    // getActualMaximum accounts for month length and leap Februaries.
    val daysInMonth = firstDayCal.getActualMaximum(Calendar.DAY_OF_MONTH)
    val today = remember { Calendar.getInstance() }
    val todayStr = ymd(
        today.get(Calendar.YEAR),
        today.get(Calendar.MONTH) + 1,
        today.get(Calendar.DAY_OF_MONTH)
    )

    // Rounds up to whole weeks. A 31-day month starting Wednesday (3) needs 34 cells, giving 5
    // rows. Starting Saturday (6) it needs 37 cells, giving 6 rows. A 28-day month starting Sunday
    // gives 4 rows.
    val totalCells = firstDayOfWeek + daysInMonth
    val rows = (totalCells + 6) / 7

    Column(Modifier.fillMaxWidth()) {
        repeat(rows) { row ->
            Row(Modifier.fillMaxWidth().height(48.dp)) {
                repeat(7) { col ->
                    val cellIdx = row * 7 + col
                    // Maps a cell to a day of the month. With firstDayOfWeek 3, cells 0..2 give
                    // days of 0 or less and stay blank, and cell 3 gives day 1.
                    val day = cellIdx - firstDayOfWeek + 1
                    Box(Modifier.weight(1f).height(48.dp), contentAlignment = Alignment.Center) {
                        if (day in 1..daysInMonth) {
                            val dateStr = ymd(year, month, day)
                            val isSelected = dateStr == selected
                            val isToday = dateStr == todayStr
                            val hasNotes = diaryDates.contains(dateStr)
                            // The selection circle is drawn behind the number; it is blue when the
                            // selected day is also today.
                            if (isSelected) {
                                Box(
                                    Modifier
                                        .size(36.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (isToday) Blue else Color.White.copy(
                                                alpha = 0.25f
                                            )
                                        )
                                )
                            }
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                // Only the number text is clickable, not the whole 48dp cell.
                                Text(
                                    day.toString(),
                                    modifier = Modifier.clickable(
                                        interactionSource = remember {
                                            MutableInteractionSource()
                                        }, indication = null
                                    ) { onSelect(dateStr) },
                                    color = if (isSelected) Color.White
                                    else if (isToday) Blue
                                    else DayGray,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // The dot is white when the day is selected and blue for today or
                                // days with notes. Otherwise it is transparent, so every cell
                                // keeps the same height.
                                Box(
                                    Modifier
                                        .size(4.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (isSelected) Color.White
                                            else if (isToday || hasNotes) Blue
                                            else Color.Transparent
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One entry row for the results list. A null or blank title or body is replaced by placeholder
 * text, and both lines are cut to one line with an ellipsis.
 */
@Composable
internal fun ResultCard(dto: DiaryDTO, onClick: (DiaryDTO) -> Unit) {
    val shape = RoundedCornerShape(15.dp)
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .height(70.dp)
            .clip(shape)
            .background(hex(0x7A7A7A), shape)
            .clickable(interactionSource = interactionSource, indication = null) { onClick(dto) }
            .padding(horizontal = 17.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                dto.title?.takeIf { it.isNotBlank() } ?: "无题",
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                dto.content?.takeIf { it.isNotBlank() } ?: "正文",
                color = Color.White.copy(alpha = 0.5f),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Icon(
            Icons.Filled.ChevronRight,
            null,
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.5f)
        )
    }
}

/**
 * Zero-pads to width 4, 2 and 2. For example, (123, 4, 9) gives "0123-04-09". Keys in diaryDates
 * must use this same form to match.
 */
private fun ymd(y: Int, m: Int, d: Int): String =
    String.format("%04d-%02d-%02d", y, m, d)
