/*
 * Renders a vertical deck of guide cards that the user flicks through with a vertical drag, and
 * lets the front card expand into a full-height sheet. ServiceGuideCarousel owns a fractional
 * scroll position and a velocity in card units. Drags write the position directly; after release,
 * a per-frame loop integrates velocity with decay and settles on a whole index, or runs a damped
 * spring when a non-looping deck is overscrolled. Each card's offset r from the position is mapped
 * by circularOffset, cardY and opacity to stacking order, vertical offset and alpha, and
 * expandAnim blends the front card toward its expanded layout. GuideSheet draws one card, and its
 * header's pull-down gesture feeds dragAnim and onDragYChange and closes the sheet past a
 * threshold.
 */
package com.torsabex.emonote.feature.profile

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.torsabex.emonote.designsystem.hex
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun ServiceGuideCarousel(
    items: List<GuideCard>,
    topInset: Float,
    expanded: Boolean,
    onExpandedChange: (Boolean, String) -> Unit,
    modifier: Modifier = Modifier,
    newKeys: Set<String> = emptySet(),
    onDragYChange: (Float) -> Unit = {},
) {
    // With no items the composable emits nothing, so later code can rely on at least one item and
    // on maxPos being 0 or more.
    if (items.isEmpty()) return

    val density = LocalDensity.current
    // Only decks of four or more cards wrap around; smaller decks keep position within 0..maxPos,
    // with rubber-band overscroll while dragging.
    val looping = items.size >= 4
    // windowSize is how many cards show in the stack, counting the front one. A looping deck keeps
    // at least one card outside the window so it can wrap unseen: 4 items give 3 and 5 give 3; a
    // non-looping deck of 2 gives 2.
    val windowSize = when {
        items.size <= 1 -> 1
        looping -> minOf(3, items.size - 1)
        else -> minOf(3, items.size)
    }
    // One card step equals 300dp of finger travel; drag deltas and fling velocities are divided by
    // this to turn pixels into card units.
    val dragScrollPx = with(density) { 300.dp.toPx() }
    val maxPos = (items.size - 1).toFloat()

    // position is a fractional card index: 0 puts item 0 in front, and 1.5 is halfway between
    // items 1 and 2. velocity is in cards per second, and running gates the frame loop below.
    val position = remember { mutableFloatStateOf(0f) }
    val velocity = remember { mutableFloatStateOf(0f) }
    val running = remember { mutableStateOf(false) }
    // Starts at the current expanded value, so a carousel first composed already expanded does not
    // animate open.
    val expandAnim = remember { Animatable(if (expanded) 1f else 0f) }
    val dragAnim = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // These local helpers bind the remembered states so the gesture callbacks can stop, start or
    // settle the motion loop.
    fun halt() = serviceGuideHalt(running, velocity)

    fun fling(v: Float) = serviceGuideFling(velocity, running, v)

    fun snapNearest() = serviceGuideSnapNearest(looping, maxPos, velocity, position, running)

    // Collapsing animates the front card back, then clears any pull-down offset and reports 0 to
    // the caller. Expanding first clears both values, so the open animation always starts from the
    // resting deck layout.
    LaunchedEffect(expanded) {
        if (!expanded) {
            expandAnim.animateTo(0f, tween(260))
            dragAnim.snapTo(0f)
            onDragYChange(0f)
        } else {
            dragAnim.snapTo(0f)
            expandAnim.snapTo(0f)
            expandAnim.animateTo(1f, tween(280))
        }
    }

    // Keyed on running: setting it to true launches this loop, and the loop exits on the first
    // frame after running goes false, for example after halt() from a new drag.
    LaunchedEffect(running.value) {
        if (!running.value) return@LaunchedEffect
        var last = 0L
        while (running.value) {
            withFrameNanos { t ->
                val dt = if (last == 0L) 1f / 60f else ((t - last) / 1_000_000_000f).coerceAtMost(0.05f)
                last = t
                if (dt <= 0f) return@withFrameNanos
                val p = position.floatValue
                var v = velocity.floatValue
                // Spring phase. Only a non-looping deck can sit outside 0..maxPos, after
                // rubber-band dragging or a fling. k pulls toward the nearer limit and c damps the
                // velocity. Example: at p = -0.2 with v = 0, f = 18, so v gains 0.3 in a 1/60 s
                // frame.
                if (!looping && (p < 0f || p > maxPos)) {
                    // Damped spring back into the valid range.
                    val limit = if (p < 0f) 0f else maxPos
                    val k = -90f
                    val c = 16f
                    val f = k * (p - limit) - c * v
                    v += f * dt
                    velocity.floatValue = v
                    position.floatValue = p + v * dt
                    // Stops once within 0.001 of the limit and nearly still, and pins the position
                    // exactly on the limit.
                    if (abs(position.floatValue - limit) < 0.001f && abs(velocity.floatValue) < 0.05f) {
                        position.floatValue = limit
                        running.value = false
                    }
                } else {
                    // Free phase. Speed drops linearly by 4.5 cards per second each second,
                    // clamped so the velocity never crosses zero.
                    position.floatValue = p + v * dt
                    val decay = 4.5f * dt
                    velocity.floatValue = if (v > 0f) max(0f, v - decay) else min(0f, v + decay)
                    // Once slow, twice the remaining distance to the nearest whole index becomes
                    // the velocity, so the card eases in: at diff 0.2, v = 0.4. Within 0.004 the
                    // position snaps and the loop ends.
                    if (abs(velocity.floatValue) < 0.35f) {
                        val tgt = position.floatValue.roundToInt().toFloat()
                        val diff = tgt - position.floatValue
                        if (abs(diff) < 0.004f) {
                            position.floatValue = tgt
                            running.value = false
                        } else {
                            velocity.floatValue = diff * 2f
                        }
                    }
                }
            }
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Sizes in this block are plain dp floats; scale maps a 402dp reference width onto the
        // actual width.
        val areaH = maxHeight.value
        val scale = maxWidth.value / 402f
        val nudgeStep = 60f * scale
        val nav = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().value
        // The deck extends past the visible area by the navigation-bar inset plus 58dp, so card
        // bottoms reach under the bar.
        val navPad = nav + 58f
        // The front card sits lowest, and each card behind it is nudgeStep higher, so the front
        // card is pushed down by windowSize - 1 steps. With windowSize 3 and scale 1, frontY =
        // topInset + 120.
        val frontY = if (windowSize == 1) topInset else topInset + (windowSize - 1) * nudgeStep
        val e = expandAnim.value

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((areaH + navPad).dp)
                .pointerInput(items.size, expanded) {
                    if (expanded) return@pointerInput
                    val tracker = VelocityTracker()
                    // raw accumulates the unclamped drag in card units from the starting position,
                    // so rubber-banding applies to the total rather than compounding per event.
                    var raw = 0f
                    // On release, the finger's velocity in cards per second starts the frame loop;
                    // a cancelled drag settles on the nearest valid index instead.
                    detectVerticalDragGestures(
                        onDragStart = {
                            halt()
                            tracker.resetTracking()
                            raw = position.floatValue
                        },
                        onDragEnd = { fling(tracker.calculateVelocity().y / dragScrollPx) },
                        onDragCancel = { snapNearest() },
                        onVerticalDrag = { change, dy ->
                            change.consume()
                            tracker.addPosition(change.uptimeMillis, change.position)
                            raw += dy / dragScrollPx
                            position.floatValue = if (looping) raw else rubberBand(raw, 0f, maxPos)
                        },
                    )
                },
        ) {
            items.forEachIndexed { idx, item ->
                val r = circularOffset(idx, position.floatValue, looping, items.size, windowSize)
                // A card within half a step of the position counts as the front card.
                val isFront = r > -0.5f && r < 0.5f
                // onTop stays true while the collapse animation runs, keeping square bottom
                // corners and the header drag until e reaches 0.
                val onTop = isFront && (expanded || e > 0f)
                val dragOff = dragAnim.value
                // The default card height runs from the front row down to the bottom of the
                // extended area.
                var h = (areaH - frontY + navPad).toFloat()
                var y = cardY(r, frontY, nudgeStep, areaH, navPad)
                // e blends the front card from its deck height and offset toward the expanded
                // layout: top at 60dp plus any pull-down offset, and height areaH - 60 + navPad.
                // At e = 0.5 both values sit halfway.
                if (isFront) h += ((areaH - 60f + navPad.toFloat()) - h) * e
                if (isFront) y += ((60f + dragOff) - y) * e
                // While expanded, the other cards are hidden except during a pull-down, so they
                // show behind the sheet being dragged away.
                val alpha = if (expanded && !isFront && dragOff == 0f) 0f else opacity(r, windowSize)
                // A tap opens the front card only when the deck is collapsed and the collapse
                // animation is nearly done (e < 0.1).
                val canTap = isFront && !expanded && e < 0.1f
                // A badge shows for cards whose non-empty key is in newKeys, but never on the card
                // currently on top.
                val showBadge = !onTop && item.key.isNotEmpty() && newKeys.contains(item.key)
                // The zIndex puts passed cards (r < 0) above everything: r = -0.8 gives 1999.2,
                // over the front card's 1000. Cards behind the front get -r, so farther cards draw
                // lower.
                GuideSheet(
                    card = item,
                    isFront = isFront,
                    isActive = onTop,
                    showBody = isFront && expanded,
                    heightDp = h,
                    scale = scale,
                    hasBadge = showBadge,
                    onClick = if (canTap) { { onExpandedChange(true, item.key) } } else null,
                    onHeaderClick = { onExpandedChange(false, "") },
                    onDragStart = { onDragYChange(0f) },
                    onDragUpdate = { amount ->
                        scope.launch { dragAnim.snapTo(with(density) { amount.toDp().value }) }
                        onDragYChange(amount)
                    },
                    onDragRelease = { commit ->
                        scope.launch {
                            // commit is true when the header pull passed its threshold, and the
                            // caller then collapses; the LaunchedEffect clears dragAnim. Otherwise
                            // the sheet animates back to 0 and the caller is told the pull ended.
                            if (commit) {
                                onExpandedChange(false, "")
                            } else {
                                dragAnim.animateTo(0f)
                                onDragYChange(0f)
                            }
                        }
                    },
                    modifier = Modifier
                        .zIndex(if (r < 0f) r + 2000f else if (isFront) 1000f else -r)
                        .offset(y = y.dp)
                        .height(h.dp)
                        .alpha(alpha),
                )
            }
        }
    }
}

/**
 * Stops the frame loop and drops the velocity, so a new drag starts from a still deck.
 */
internal fun serviceGuideHalt(running: MutableState<Boolean>, velocity: MutableFloatState) {
    running.value = false
    velocity.floatValue = 0f
}

/**
 * Setting running starts the frame loop keyed on it. If the loop is already running, it simply
 * picks up the new velocity on its next frame.
 */
internal fun serviceGuideFling(velocity: MutableFloatState, running: MutableState<Boolean>, v: Float) {
    velocity.floatValue = v
    running.value = true
}

/**
 * Aims the frame loop at the nearest whole index, clamped to 0..maxPos unless the deck loops.
 * Example: position 2.7 with maxPos 2 gives target 2 and velocity -1.4.
 */
internal fun serviceGuideSnapNearest(
    looping: Boolean,
    maxPos: Float,
    velocity: MutableFloatState,
    position: MutableFloatState,
    running: MutableState<Boolean>,
) {
    velocity.floatValue = 0f
    val nearest = position.floatValue.roundToInt().toFloat()
    // This reads as min(maxPos, max(0, nearest)).
    val target = if (!looping) maxPos.coerceAtMost(0f.coerceAtLeast(nearest)) else nearest
    velocity.floatValue = (target - position.floatValue) * 2f
    running.value = true
}

/**
 * Draws one card: a shadowed rounded background, the header, then a body that crossfades between a
 * clipped preview and the full scrollable text.
 */
@Composable
private fun GuideSheet(
    card: GuideCard,
    isFront: Boolean,
    isActive: Boolean,
    showBody: Boolean,
    heightDp: Float,
    scale: Float,
    hasBadge: Boolean = false,
    onClick: (() -> Unit)? = null,
    onHeaderClick: () -> Unit,
    onDragStart: () -> Unit = {},
    onDragUpdate: (Float) -> Unit = {},
    onDragRelease: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The active card meets the bottom edge, so only its top corners are rounded.
    val shape = if (isActive) {
        RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp, bottomEnd = 0.dp, bottomStart = 0.dp)
    } else {
        RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp, bottomEnd = 40.dp, bottomStart = 40.dp)
    }
    val density = LocalDensity.current
    // The card is clickable, without a ripple, only when a tap handler is given. The interaction
    // source is remembered inside this branch, so it exists only while onClick is non-null.
    val clickMod = if (onClick != null) {
        val inter = remember { MutableInteractionSource() }
        Modifier.clickable(interactionSource = inter, indication = null, onClick = onClick)
    } else {
        Modifier
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(clickMod)
            .graphicsLayer { clip = false }
            .drawBehind {
                // Two shadows are drawn before the shape clip, so they spread outside the card.
                // Collapsed cards get a wide, soft shadow shifted 12dp upward plus a tight one;
                // the active card gets small, unshifted blurs.
                drawIosShadow(
                    Color.Black.copy(alpha = 0.2f),
                    if (isActive) 5f else 18f,
                    0f,
                    if (isActive) 0f else -12f,
                    density,
                )
                drawIosShadow(
                    Color.Black.copy(alpha = 0.12f),
                    if (isActive) 1f else 2f,
                    0f,
                    if (isActive) 0f else 2f,
                    density,
                )
            }
            .clip(shape)
            .background(hex(0xF2F2F2)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GuideSheetHeader(
            author = card.author,
            date = card.date,
            isDraggable = isActive,
            scale = scale,
            hasBadge = hasBadge,
            onClick = onHeaderClick,
            onDragStart = onDragStart,
            onDragUpdate = onDragUpdate,
            onDragRelease = onDragRelease,
        )
        // Switches between the preview and the full body over 260ms; weight(1f) gives the body all
        // the height below the header.
        Crossfade(
            targetState = showBody,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            animationSpec = tween(260),
            label = "guideBody",
        ) { open ->
            if (open) {
                val scrollState = rememberScrollState()
                val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                // edge is the side margin and barW the scrollbar width; the text column reserves
                // edge plus two bar widths on the right.
                val edge = 21f * scale
                val barW = 6f * scale
                val stripH = with(density) { (5f * scale).dp.toPx() }
                val trackPad = with(density) { (12f * scale).dp.toPx() }
                // Holds the measured viewport height, with a nonzero placeholder until the first
                // measurement.
                val contentH = remember { mutableFloatStateOf(1f) }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { contentH.floatValue = it.height.toFloat() },
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .padding(end = (edge + barW + barW).dp),
                    ) {
                        Text(
                            text = card.body,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = edge.dp, top = barW.dp),
                            color = hex(0x010101),
                            fontSize = (16f * scale).sp,
                            lineHeight = (24f * scale).sp,
                        )
                        // The bottom spacer lets the last lines scroll clear of the navigation
                        // bar.
                        Spacer(Modifier.height(bottom + 82.dp))
                    }
                    // The scrollbar thumb is drawn only when the text overflows.
                    if (scrollState.maxValue > 0) {
                        // Custom scrollbar thumb sized to the visible fraction of the text.
                        val prog = scrollState.value.toFloat() / scrollState.maxValue
                        val pinBot = with(density) { (bottom + 58.dp).toPx() }
                        // The track ends pinBot above the bottom. Removing the top strip and the
                        // padding gives the distance the thumb can travel, at least 1 px.
                        val track = max(1f, contentH.floatValue - pinBot)
                        val usable = max(1f, track - stripH - trackPad)
                        val minThumb = with(density) { (28f * scale).dp.toPx() }
                        // Thumb length is the track scaled by visible over total content height,
                        // then clamped between a 28dp-scaled minimum and the usable length.
                        // Example: contentH 800, maxValue 800, track 700, usable 670 gives about
                        // 293 px.
                        val thumb = (track * usable / (contentH.floatValue + scrollState.maxValue))
                            .coerceIn(minThumb.coerceAtMost(usable), usable)
                        // The offset moves linearly from stripH at the top to stripH + usable -
                        // thumb at full scroll.
                        val off = stripH + prog * max(0f, usable - thumb)
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(end = edge.dp)
                                .offset(y = with(density) { off.toDp() })
                                .width(barW.dp)
                                .height(with(density) { thumb.toDp() })
                                .clip(RoundedCornerShape((3f * scale).dp))
                                .background(hex(0xD8DADD)),
                        )
                    }
                }
            } else {
                // Collapsed preview: the text is cut to the card height minus 110dp for the
                // header, and never goes below zero.
                Column(modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = card.body,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(max(heightDp - 110f, 0f).dp)
                            .padding(horizontal = (40f * scale).dp)
                            .padding(top = (6f * scale).dp),
                        color = hex(0x010101),
                        fontSize = (16f * scale).sp,
                        lineHeight = (24f * scale).sp,
                    )
                    // The weighted spacer absorbs any height the preview text leaves unused.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws the header with a grab handle, an author and date row, a fixed title and a divider. When
 * draggable, it reports a downward pull and asks to close the sheet on release past 120dp.
 */
@Composable
private fun GuideSheetHeader(
    author: String,
    date: String,
    isDraggable: Boolean,
    scale: Float,
    hasBadge: Boolean = false,
    onClick: () -> Unit,
    onDragStart: () -> Unit = {},
    onDragUpdate: (Float) -> Unit = {},
    onDragRelease: (Boolean) -> Unit = {},
) {
    val density = LocalDensity.current
    // Release threshold for closing, converted to pixels to match the drag deltas.
    val threshold = with(density) { 120.dp.toPx() }
    // Only the active card's header takes drags and taps.
    val hMod = if (isDraggable) {
        val inter = remember { MutableInteractionSource() }
        Modifier
            .pointerInput(Unit) {
                // total is the pull distance since drag start and never goes below 0, so dragging
                // up past the start has no effect: +50 then -80 gives 0.
                var total = 0f
                // onDragRelease(true) fires only when the pull exceeds the threshold at release; a
                // cancelled drag always reports false.
                detectVerticalDragGestures(
                    onDragStart = {
                        total = 0f
                        onDragStart()
                    },
                    onDragEnd = { onDragRelease(total > threshold) },
                    onDragCancel = { onDragRelease(false) },
                    onVerticalDrag = { _, d ->
                        total = max(0f, total + d)
                        onDragUpdate(total)
                    },
                )
            }
            .clickable(interactionSource = inter, indication = null, onClick = onClick)
    } else {
        Modifier
    }
    Box {
        Column(
            modifier = hMod
                .padding(horizontal = (21f * scale).dp)
                .padding(top = (17f * scale).dp),
            verticalArrangement = Arrangement.spacedBy((15f * scale).dp),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // When draggable, the handle gains scaled 6dp padding above and below, which moves
                // the rest of the active card's header down.
                Box(
                    modifier = Modifier
                        .then(if (isDraggable) Modifier.padding(vertical = (6f * scale).dp) else Modifier)
                        .size(width = (48f * scale).dp, height = (6f * scale).dp)
                        .clip(CircleShape)
                        .background(hex(0xD8DADD)),
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy((5f * scale).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size((24f * scale).dp)
                            .clip(CircleShape)
                            .background(hex(0xCBB6FF)),
                    )
                    Text(text = author, color = hex(0x010101), fontSize = (12f * scale).sp)
                }
                Spacer(Modifier.weight(1f))
                Text(text = date, color = hex(0x010101), fontSize = (12f * scale).sp)
            }
            // The title is a fixed string, the same for every card.
            Text(text = "服务行动指南", color = hex(0x010101), fontSize = (16f * scale).sp)
            Box(Modifier.fillMaxWidth().height(1.dp).background(hex(0xD8DADD)))
        }
        // The badge sits over the header's top-right corner, outside the padded column.
        if (hasBadge) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = (14f * scale).dp, end = (16f * scale).dp)
                    .size((9f * scale).dp)
                    .clip(CircleShape)
                    .background(hex(0xFF3B30)),
            )
        }
    }
}

/**
 * Returns x unchanged inside [lo, hi]. Outside, damp compresses the overshoot so the result stays
 * less than 0.5 past a bound: raw -1 gives -0.375.
 */
internal fun rubberBand(x: Float, lo: Float, hi: Float): Float = when {
    x < lo -> lo - damp(lo - x)
    x > hi -> hi + damp(x - hi)
    else -> x
}

/**
 * Draws a blurred rounded rectangle with the card's 32dp corner radius, shifted by dx and dy,
 * through a platform Paint because BlurMaskFilter applies only there.
 */
private fun DrawScope.drawIosShadow(
    color: Color,
    blurRadiusDp: Float,
    offsetXDp: Float,
    offsetYDp: Float,
    density: Density,
) {
    val blur = blurRadiusDp * density.density
    val dx = offsetXDp * density.density
    val dy = offsetYDp * density.density
    // Blurs of half a pixel or less draw no shadow at all.
    if (blur <= 0.5f) return
    val paint = Paint().apply {
        isAntiAlias = true
        this.color = color.toArgb()
        maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
    }
    drawContext.canvas.nativeCanvas.drawRoundRect(
        dx,
        dy,
        size.width + dx,
        size.height + dy,
        density.density * 32f,
        density.density * 32f,
        paint,
    )
}

// Wraps the index offset into the visible window when the deck loops.
private fun circularOffset(idx: Int, position: Float, looping: Boolean, n: Int, windowSize: Int): Float {
    // With looping, r lands in (windowSize - n, windowSize]. Example: n = 5, windowSize = 3, idx 0
    // at position 4 gives r = -4; it is not above -2, so 5 is added and r becomes 1, making item 0
    // the next card behind the front.
    var r = idx - position
    if (looping && n > 0) {
        val nf = n.toFloat()
        val wf = windowSize.toFloat()
        r %= nf
        while (r > wf) r -= nf
        while (r <= wf - nf) r += nf
    }
    return r
}

/**
 * Cards at or beyond the last window slot fade out over one step: with windowSize 3, r = 2.4 gives
 * alpha 0.6, and r of 3 or more gives 0. Front and passed cards stay opaque.
 */
private fun opacity(r: Float, windowSize: Int): Float {
    val edge = (windowSize - 1).toFloat()
    return if (r >= edge) max(0f, min(1f, 1f - (r - edge))) else 1f
}

// Cards behind the front one peek upward; cards already passed fall away below the screen.
private fun cardY(r: Float, frontY: Float, nudge: Float, areaH: Float, nav: Float): Float =
    if (r >= 0f) {
        // Each step behind the front raises a card by one nudge.
        frontY - r * nudge
    } else {
        val t = -r
        // Passed cards drop faster and faster, with the quadratic term: at t = 1 the card sits at
        // areaH + nav + 40, just below the extended area.
        frontY + t * nudge + t * t * (areaH + nav + 40f - frontY - nudge)
    }

// Overscroll resistance that approaches 0.5 as the distance grows.
private fun damp(d: Float): Float = (1f - 1f / (d * 1.5f / 0.5f + 1f)) * 0.5f

// Restart entries of the decompiled recompose callbacks (ServiceGuideCarouselCardRestart and ListRestart):
// each runs its composable again in the given composer. The captured values already hold every
// argument, so the changed/default masks are not needed on this path.

internal fun ServiceGuideCarouselCard(
    card: GuideCard,
    isFront: Boolean,
    isActive: Boolean,
    showBody: Boolean,
    heightDp: Float,
    scale: Float,
    hasBadge: Boolean,
    onClick: () -> Unit,
    onHeaderClick: () -> Unit,
    onDragStart: () -> Unit,
    onDragUpdate: (Any) -> Unit,
    onDragRelease: (Any) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer?,
    force: Int,
) = restart(composer, force) {
    // Runs GuideSheet again with the captured arguments, passing composer and force through
    // restart.
    GuideSheet(
        card, isFront, isActive, showBody, heightDp, scale, hasBadge,
        onClick, onHeaderClick, onDragStart, onDragUpdate, onDragRelease, modifier,
    )
}

internal fun ServiceGuideCarouselList(
    items: List<GuideCard>,
    topInset: Float,
    expanded: Boolean,
    onExpandedChange: (Boolean, String) -> Unit,
    modifier: Modifier,
    newKeys: Set<String>,
    onDragYChange: (Float) -> Unit,
    changed: Int,
    default: Int,
    composer: Composer?,
    force: Int,
) = restart(composer, force) {
    // Runs ServiceGuideCarousel again with the captured arguments, passing composer and force
    // through restart.
    ServiceGuideCarousel(items, topInset, expanded, onExpandedChange, modifier, newKeys, onDragYChange)
}

/**
 * Casts the composable lambda to a function of (Composer, Int) and calls it with the composer and
 * force. The composer must be non-null, because !! throws on null.
 */
@Suppress("UNCHECKED_CAST")
private fun restart(composer: Composer?, force: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer!!, force)
}
