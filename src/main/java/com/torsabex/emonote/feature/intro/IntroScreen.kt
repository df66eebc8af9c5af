/*
 * Runs a three-page intro carousel driven by one float page position. That position decides which
 * pages compose, how far each is shifted and faded, which indicator dot is wide, and what the
 * button says. Drags move the position directly and, on release, snap to a whole page chosen by
 * drag distance; the button advances one page. Overscrolling past the last page, or pressing the
 * button there, sets a finishing flag once and launches delayThenFinish. Each page shows an
 * animated background and a mock window whose demo runs only while that page is the current one.
 */
package com.torsabex.emonote.feature.intro

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.intro.anim.AuroraBackground
import com.torsabex.emonote.feature.intro.anim.GalaxyBackground
import com.torsabex.emonote.feature.intro.anim.ShapeGridBackground
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Page order matters: IntroPage and IntroWindow choose the background and demo by index, so index
 * 0 gets the shape grid and typewriter, 1 the aurora and mirror progress, and the rest the galaxy
 * and orbit loader.
 */
private val IntroPages = listOf(
    PageContent(
        headline = listOf("写下", "那个时刻"),
        sub = listOf("一段关系里的喜悦与委屈，", "都值得被认真记下。"),
        headlineTop = 0.10f,
        subTop = 0.25f,
        winTitle = "日记",
        winSub = listOf("书写时，AI 陪伴轻声提示"),
    ),
    PageContent(
        headline = listOf("打开", "魔镜"),
        sub = listOf("从你写下的文字里，", "照见自己，生成报告。"),
        headlineTop = 0.10f,
        subTop = 0.25f,
        winTitle = "魔镜报告",
        winSub = listOf("写得越清晰，照得越完整"),
    ),
    PageContent(
        headline = listOf("有人", "陪你聊聊"),
        sub = listOf("一对一倾听，", "陪你看清这段关系。"),
        headlineTop = 0.10f,
        subTop = 0.25f,
        winTitle = "一对一服务",
        winSub = listOf("正在为你连接…"),
    ),
)

/** Milliseconds the mirror page's simulated progress takes to fill. */
private const val MIRROR_SIM_MS = 3_000L

/**
 * Intro carousel shown before login: three pages, swiped or advanced with the button; the last
 * page's button (or a swipe past it) calls [onFinish] after a short pause.
 */
@Composable
fun IntroScreen(onFinish: () -> Unit) {
    // Fractional during drags and animations; 1.4 means 40% of the way from the second page to the
    // third.
    val pagePos = remember { mutableFloatStateOf(0f) }
    // Set once finishing starts and never cleared here, so neither the swipe nor the button can
    // launch delayThenFinish twice.
    var finishing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val lastPage = IntroPages.lastIndex
    // Nearest whole page. For example, 1.6 gives 2, and an overscroll such as 2.3 is clamped back
    // to 2.
    val current = pagePos.floatValue.let { kotlin.math.round(it).toInt() }.coerceIn(0, lastPage)

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // Scales text against a 375 dp width. A 320 dp screen gives 0.853, clamped to 0.85; a 600
        // dp screen gives 1.6, clamped to 1.5.
        val scale = (maxWidth.value / 375f).coerceIn(0.85f, 1.5f)

        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(widthPx) {
                    // Records the position at drag start, so the snap decision uses distance
                    // dragged rather than absolute position.
                    var dragFrom = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dragFrom = pagePos.floatValue },
                        onHorizontalDrag = { change, dx ->
                            change.consume()
                            pagePos.floatValue =
                                (pagePos.floatValue - dx / widthPx).coerceIn(0f, lastPage + 0.3f)
                        },
                        onDragEnd = {
                            val pos = pagePos.floatValue
                            if (pos > lastPage + 0.15f && !finishing) {
                                // Releasing more than 0.15 of a page beyond the last page, which
                                // is reachable because drags are clamped to lastPage + 0.3, starts
                                // finishing. The snap below still runs and pulls the position back
                                // to the last page.
                                finishing = true
                                scope.launch { delayThenFinish(onFinish) }
                            }
                            // Past a fifth of a page the drag turns the page; otherwise it snaps back.
                            val moved = pos - dragFrom
                            val target = when {
                                // Worked example: dragFrom 0 and release at 0.35 gives moved 0.35,
                                // so the position goes to ceil 1. A release at 0.15 falls in the
                                // else branch and returns to round(0) = 0.
                                moved > 0.2f -> kotlin.math.ceil(pos).toInt()
                                moved < -0.2f -> kotlin.math.floor(pos).toInt()
                                else -> kotlin.math.round(dragFrom).toInt()
                            }.coerceIn(0, lastPage)
                            scope.launch { animatePagePos(pos, target, pagePos) }
                        },
                    )
                },
        ) {
            // delta is each page's distance from the current position. At position 0.4, page 1 has
            // delta 0.6: it is shifted 0.6 of the width to the right and drawn at alpha 0.4.
            IntroPages.forEachIndexed { index, page ->
                val delta = index - pagePos.floatValue
                // Only the page on screen and its neighbours compose; the rest would be off screen.
                if (abs(delta) < 1.5f) {
                    IntroPage(
                        index = index,
                        page = page,
                        active = index == current,
                        scale = scale,
                        heightPx = heightPx,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                translationX = delta * widthPx
                                // Fades to fully transparent one page away, so neighbouring pages
                                // cross-fade as they slide.
                                alpha = (1f - abs(delta)).coerceIn(0f, 1f)
                            },
                    )
                }
            }
        }

        // Bottom controls sit above the navigation bar with a 40 dp gap and read current, so they
        // update as soon as a drag crosses the halfway point.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current page's dot widens to an 18 dp pill and turns opaque white. The
                // others stay 6 dp dots at 35% alpha.
                IntroPages.indices.forEach { i ->
                    Box(
                        Modifier
                            .size(if (i == current) 18.dp else 6.dp, 6.dp)
                            .clip(CircleShape)
                            .background(if (i == current) Color.White else Color.White.copy(alpha = 0.35f)),
                    )
                }
            }
            Box(
                Modifier
                    .padding(top = 24.dp)
                    .size(220.dp, 50.dp)
                    .clip(RoundedCornerShape(25.dp))
                    .background(Color.White)
                    .clickable {
                        // Before the last page, animates from the possibly fractional position to
                        // the next whole page. On the last page, it starts finishing only if
                        // nothing else already has.
                        if (current < lastPage) {
                            scope.launch { animatePagePos(pagePos.floatValue, current + 1, pagePos) }
                        } else if (!finishing) {
                            finishing = true
                            scope.launch { delayThenFinish(onFinish) }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label switches to the start text on the last page, matching the branch the
                // click takes.
                Text(
                    if (current < lastPage) "下一步" else "开始使用",
                    color = hex(0x1A1A1A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun IntroPage(
    index: Int,
    page: PageContent,
    active: Boolean,
    scale: Float,
    heightPx: Float,
    modifier: Modifier,
) {
    // Draws the background first so the text and window stack on top of it. Only the current
    // page's background is told to animate.
    Box(modifier) {
        when (index) {
            0 -> ShapeGridBackground(Modifier.fillMaxSize(), active = active)
            1 -> AuroraBackground(Modifier.fillMaxSize(), visible = active)
            else -> GalaxyBackground(Modifier.fillMaxSize(), active = active)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .offset { androidx.compose.ui.unit.IntOffset(0, (heightPx * page.headlineTop).toInt()) }
                .padding(horizontal = 32.dp),
        ) {
            page.headline.forEach { line ->
                Text(line, color = Color.White, fontSize = (34 * scale).sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .offset { androidx.compose.ui.unit.IntOffset(0, (heightPx * page.subTop).toInt()) }
                .padding(horizontal = 32.dp),
        ) {
            page.sub.forEach { line ->
                Text(line, color = hex(0xAAAAAA), fontSize = (15 * scale).sp)
            }
        }
        // The mock window is centred, then pushed down 120 dp so it clears the headline block.
        IntroWindow(index, page, active, scale, Modifier.align(Alignment.Center).padding(top = 120.dp))
    }
}

/** The mock app window in the middle of each page, demonstrating that page's feature. */
@Composable
private fun IntroWindow(index: Int, page: PageContent, active: Boolean, scale: Float, modifier: Modifier) {
    // Measured size of the window, passed to MirrorButton. It stays IntSize.Zero until the first
    // layout pass reports a size.
    var windowSize by remember { mutableStateOf(IntSize.Zero) }
    Column(
        modifier
            .padding(horizontal = 28.dp)
            .fillMaxWidth()
            .onSizeChanged { windowSize = it }
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageViewTitle(page, scale)
        page.winSub.forEach { line ->
            Text(line, color = hex(0x9A9A9A), fontSize = (12 * scale).sp)
        }
        when (index) {
            0 -> IntroTypewriterGuide(animating = active, fontScale = scale)
            // Progress restarts from the moment page 1 becomes current, so returning to that page
            // replays the mirror demo.
            1 -> MirrorButton(progress = rememberSimulatedProgress(active), animating = active, containerSize = windowSize)
            else -> Box(Modifier.fillMaxWidth().height(96.dp), contentAlignment = Alignment.Center) {
                OrbitLoader(animating = active)
            }
        }
    }
}

/** Progress from 0 to 1 over [MIRROR_SIM_MS] from the moment the page becomes active. */
@Composable
private fun rememberSimulatedProgress(active: Boolean): Float {
    // Stateless helper remembered once; it is called with the start date, end date and current
    // time to turn elapsed time into a progress value.
    val simPct = remember { IntroCarouselSimPct() }
    var start by remember { mutableStateOf<Date?>(null) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever active changes. Only a switch to active records a new start and ticks the
    // clock; a switch to inactive leaves start and now as they were.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        val begin = Date()
        start = begin
        // Polls about every 16 ms until now passes begin plus MIRROR_SIM_MS, so the loop ends
        // roughly 3 seconds after activation.
        while (now < begin.time + MIRROR_SIM_MS) {
            delay(16L)
            now = System.currentTimeMillis()
        }
    }
    // Before the page has ever been active there is no start, so progress reads 0.
    val begin = start ?: return 0f
    return simPct(begin, Date(begin.time + MIRROR_SIM_MS), now)
}
