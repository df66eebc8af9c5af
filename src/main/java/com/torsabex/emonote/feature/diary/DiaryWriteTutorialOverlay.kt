/*
 * Draws a full-screen tutorial overlay for the diary editor. It paints a dark backdrop with a
 * rounded hole and a small tail punched around either the title area or the action bar, and adds a
 * block of guidance text whose paragraphs are typed out character by character.
 * DiaryWriteTutorialOverlay derives the hole from the frame for the current step, builds the
 * backdrop path with tailPath, and passes the copy to TextBlock. TextBlock schedules each
 * paragraph and feeds a visible-character count to TypewriterLine. Any tap on the overlay calls
 * onAdvance, and the frames are used directly as pixel coordinates in the overlay's drawing space.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.SourceHanSerif
import kotlinx.coroutines.delay

/** Inset a Rect so its edges move outward by [d]. */
private fun Rect.insetOutward(d: Float) =
    Rect(left - d, top - d, right + d, bottom + d)

/**
 * A frame equal to Rect.Zero is treated as unavailable: that step then draws a solid backdrop with
 * no hole, and the text falls back to fixed positions.
 */
@Composable
fun DiaryWriteTutorialOverlay(
    step: DiaryWriteTutorialStep,
    titleFrame: Rect,
    actionBarFrame: Rect,
    onAdvance: () -> Unit,
) {
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    val screenWidth = config.screenWidthDp.toFloat()
    val screenHeight = config.screenHeightDp.dp

    // Scales type and padding against a 390 dp reference width, clamped to 0.82–1.18. For example,
    // a 360 dp screen gives about 0.92, and a 600 dp screen stops at 1.18.
    val screenScale = (screenWidth / 390f).coerceIn(0.82f, 1.18f)
    val expansion = with(density) { 10.dp.toPx() }
    val titleAreaExtraBottom = with(density) { 60.dp.toPx() }
    // The tail sizes are design dp values multiplied by density, so the scale factor in tailPath
    // comes out equal to density.density.
    val tailW = density.density * 38.44f
    val tailH = density.density * 14.72f
    val cornerRadius = with(density) { 32.dp.toPx() }
    // The tail starts 38.2 dp in from the hole's left edge, which is past the 32 dp corner radius,
    // so its base sits on the straight part of the edge.
    val tailX0 = 38.2f * density.density

    // Area of the screen left uncovered by the backdrop for the current step.
    val targetRect: Rect? = when (step) {
        DiaryWriteTutorialStep.TitleHint ->
            if (titleFrame == Rect.Zero) {
                null
            } else {
                // Example at density 2: a title frame from y 100 to 300 px grows by 20 px to
                // 80..320, then its bottom is lifted by 120 px to 200.
                val r = titleFrame.insetOutward(expansion)
                r.copy(
                    // Pull the bottom edge up by titleAreaExtraBottom.
                    bottom = r.bottom - titleAreaExtraBottom,
                )
            }
        DiaryWriteTutorialStep.MirrorHint ->
            if (actionBarFrame == Rect.Zero) {
                null
            } else {
                val r = actionBarFrame.insetOutward(expansion)
                val screenBottomPx =
                    with(density) { screenHeight.toPx() }
                // This works out to max(r.bottom, screen bottom). The hole is stretched down to
                // the configuration's screen height, but it is never shrunk if the frame already
                // reaches past that.
                r.copy(bottom = r.bottom + (screenBottomPx - r.bottom).coerceAtLeast(0f))
            }
    }

    var backdropShown by remember { mutableStateOf(false) }
    var textShown by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fade-in runs once when the overlay enters composition and does not
    // replay when step changes.
    LaunchedEffect(Unit) {
        backdropShown = true
        delay(180)
        textShown = true
    }
    val backdropAlpha by animateFloatAsState(
        targetValue = if (backdropShown) 1f else 0f,
        animationSpec = tween(500),
        label = "backdrop",
    )
    // Only textAlpha is applied below; it rises from 0 to 1 over 400 ms once textShown flips.
    val textAlpha by animateFloatAsState(
        targetValue = if (textShown) 1f else 0f,
        animationSpec = tween(400),
        label = "text",
    )

    // The whole overlay is clickable and advances the tutorial; the cutout is
    // only drawn and does not pass touches through.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                // Cutout: rounded rect + a tail at the title/mirror-button cutout.
                val cutout = Path().apply {
                    // With EvenOdd fill, points covered by both the full-screen rect and the
                    // rounded rect stay unpainted, which forms the hole. The tail joins the hole
                    // only because it touches the rounded rect without overlapping it; an overlap
                    // would be covered three times and painted again.
                    addRect(Rect(0f, 0f, size.width, size.height))
                    targetRect?.let { r ->
                        addRoundRect(
                            RoundRect(r, CornerRadius(cornerRadius))
                        )
                        addPath(
                            tailPath(
                                bubble = r,
                                step = step,
                                x0Offset = tailX0,
                                tailW = tailW,
                                tailH = tailH,
                            )
                        )
                    }
                    fillType = PathFillType.EvenOdd
                }
                drawPath(cutout, Color(0xFF3E3E3E))
            }
            .clickable(
                indication = null,
                interactionSource = interaction,
                onClick = onAdvance,
            ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .alpha(textAlpha),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            when (step) {
                DiaryWriteTutorialStep.TitleHint -> {
                    // The text starts at the largest of 35% of screen height, 160 dp, and 20 dp
                    // below the hole. For example, an 800 dp screen with the hole ending at 240 dp
                    // gives 280 dp.
                    val textTop = maxOf(
                        maxOf(screenHeight * 0.35f, 160.dp),
                        with(density) { (targetRect?.bottom ?: 0f).toDp() } + 20.dp,
                    )
                    Spacer(Modifier.height(textTop))
                    TextBlock(
                        text = "请点击先写标题和正文",
                        headerFirst = true,
                        screenScale = screenScale,
                        paragraphs = listOf(
                            "你可以慢慢写下心事和困惑，想到哪里写到哪里。魔镜会一直陪着你，不用急着说完整",
                            "不知道怎么写时，看看旁边的灰色小字，它会给你一些方向，也可以只按自己的感觉写完",
                        ),
                    )
                }
                DiaryWriteTutorialStep.MirrorHint -> {
                    // The weighted spacer takes all free height, which pushes the text down
                    // against the bottom spacer.
                    Spacer(Modifier.weight(1f))
                    TextBlock(
                        text = "请点击这里开启魔镜",
                        headerFirst = false,
                        screenScale = screenScale,
                        paragraphs = listOf(
                            "达到 50% 后，就可以开启魔镜，生成一份专属于你的深度真相报告",
                            "你写得越详细，魔镜越懂你。即使达到 100%，也可以一直补充，让报告更贴近真实的你",
                            "开启魔镜会消耗额度，更多额度可订阅付费计划",
                        ),
                    )
                    with(density) {
                        val ph = screenHeight.toPx()
                        val targetTop = (targetRect?.top ?: (ph - 180.dp.toPx()))
                        // The bottom gap is the distance from the hole's top to the screen bottom
                        // plus 70 dp, so the text ends 70 dp above the hole. For example, an 800
                        // dp screen with the hole top at 700 dp gives 170 dp. With no hole, the
                        // fallback top of 180 dp above the bottom gives 250 dp.
                        Spacer(Modifier.height(ph.toDp() - targetTop.toDp() + 70.dp))
                    }
                }
            }
        }
    }
}

/** Speech-bubble tail below the bubble for TitleHint, above it otherwise. */
private fun tailPath(
    bubble: Rect,
    step: DiaryWriteTutorialStep,
    x0Offset: Float,
    tailW: Float,
    tailH: Float,
): Path {
    // When above is true, the tail hangs down from the bubble's bottom edge, because a directionY
    // of 1 increases y on screen. For the other step it rises from the top edge.
    val above = step == DiaryWriteTutorialStep.TitleHint
    val startX = bubble.left + x0Offset
    val startY = if (above) bubble.bottom else bubble.top
    val directionY = if (above) 1f else -1f
    // Control points are in design units about 38.44 wide and 14.72 deep. The same scale is
    // applied on both axes, so the tail keeps its proportions in pixels.
    val scale = tailW / 38.44f
    fun pt(x: Float, y: Float) = Offset(startX + x * scale, startY + y * scale * directionY)
    val path = Path()
    // The outline runs from the base's left end out to a rounded tip near x 19.2, then back to the
    // right end on the same edge. close() seals the base along the bubble edge.
    path.moveTo(pt(0.00f, 0.00f).x, pt(0.00f, 0.00f).y)
    path.cubicTo(
        pt(4.774f, 0.00f).x, pt(4.774f, 0.00f).y,
        pt(9.263f, 2.273f).x, pt(9.263f, 2.273f).y,
        pt(12.089f, 6.120f).x, pt(12.089f, 6.120f).y,
    )
    path.lineTo(pt(17.606f, 13.631f).x, pt(17.606f, 13.631f).y)
    path.cubicTo(
        pt(18.405f, 14.719f).x, pt(18.405f, 14.719f).y,
        pt(20.030f, 14.719f).x, pt(20.030f, 14.719f).y,
        pt(20.829f, 13.631f).x, pt(20.829f, 13.631f).y,
    )
    path.lineTo(pt(26.345f, 6.121f).x, pt(26.345f, 6.121f).y)
    path.cubicTo(
        pt(29.171f, 2.273f).x, pt(29.171f, 2.273f).y,
        pt(33.660f, 0.00f).x, pt(33.660f, 0.00f).y,
        pt(38.435f, 0.00f).x, pt(38.435f, 0.00f).y,
    )
    path.close()
    return path
}

@Composable
private fun TextBlock(
    text: String,
    headerFirst: Boolean,
    screenScale: Float,
    paragraphs: List<String>,
) {
    // Each paragraph starts once the previous one is fully typed, plus a pause.
    val charDelayMs = 96L
    val startDelayMs = 480L
    // Start times accumulate: each paragraph begins after the previous paragraph's length times 96
    // ms, plus 480 ms. For example, lengths 40, 30 and 20 give starts of 0, 4320 and 7680 ms.
    val paraStarts = remember(paragraphs) {
        val starts = mutableListOf(0L)
        var t = 0L
        for (i in 1 until paragraphs.size) {
            t += paragraphs[i - 1].length * charDelayMs + startDelayMs
            starts.add(t)
        }
        starts
    }
    var elapsed by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        // For that example, total is 7680 + 20 × 96 = 9600. elapsed advances by a nominal 16 ms
        // per delay rather than by measured time, and the final assignment pins it to total. With
        // no paragraphs, paraStarts is [0] and total is 0, so the loop never runs.
        val total = paraStarts.last() + (paragraphs.lastOrNull()?.length ?: 0) * charDelayMs
        while (elapsed < total) {
            delay(16)
            elapsed += 16
        }
        elapsed = total
    }

    // The title uses 24 sp and the spacing uses 20 dp, both scaled. The spacing applies between
    // the title and the paragraph column and between paragraphs.
    val titleSize = (24f * screenScale).sp
    val spacing = (20f * screenScale).dp

    Column(
        Modifier.padding(horizontal = (30f * screenScale).dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // headerFirst puts the title above the paragraphs for TitleHint and below them for
        // MirrorHint, so in both cases the title sits nearest the hole.
        if (headerFirst) {
            Text(
                text = text,
                color = Color.White,
                fontSize = titleSize,
                fontFamily = SourceHanSerif,
                fontWeight = FontWeight.Bold,
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start,
        ) {
            paragraphs.forEachIndexed { index, para ->
                val local = maxOf(0L, elapsed - paraStarts[index])
                TypewriterLine(
                    fullText = para,
                    visibleCount = minOf(para.length, (local / charDelayMs).toInt()),
                    screenScale = screenScale,
                )
            }
        }

        if (!headerFirst) {
            Text(
                text = text,
                color = Color.White,
                fontSize = titleSize,
                fontFamily = SourceHanSerif,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The full string is laid out transparently to reserve its size; the typed
 * prefix is drawn on top of it in white.
 */
@Composable
private fun TypewriterLine(
    fullText: String,
    visibleCount: Int,
    screenScale: Float,
) {
    val fontSize = (15f * screenScale).sp
    Box {
        Text(
            text = fullText,
            fontSize = fontSize,
            fontFamily = SourceHanSerif,
            color = Color.Transparent,
        )
        // The white overlay Text is skipped until at least one character is due.
        if (visibleCount > 0) {
            Text(
                text = fullText.take(visibleCount),
                fontSize = fontSize,
                fontFamily = SourceHanSerif,
                color = Color.White,
            )
        }
    }
}
