package com.torsabex.emonote.feature.archive

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleStartEffect
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard
import kotlin.math.max
import kotlin.math.roundToInt

// The archive screen: it wires the view model, lifecycle, focus, drag and
// entry animation state together and lays out the sheet with its phase card and fields.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ArchiveScreen(
    layer: GraphicsLayer? = null,
    level: Float = 0f,
    onBack: () -> Unit,
    model: ArchiveViewModel = hiltViewModel(),
) {
    // Each start reloads and reopens the model, and stop or disposal always calls stop, so leaving
    // and returning to the screen runs load and onOpen again.
    LifecycleStartEffect(Unit) { model.load(); model.onOpen(); onStopOrDispose { model.stop() } }
    val phase      by model.phase.collectAsState()
    val showDrop   by model.showDropdown.collectAsState()
    val editingKey by model.editingKey.collectAsState()
    val focusManager = LocalFocusManager.current

    val density   = LocalDensity.current
    val touchSlop = LocalViewConfiguration.current.touchSlop

    val fieldDefs = phase.fieldDefs

    // A downward drag past 160 dp is the dismiss distance handed to the motion handler.
    val threshold        = with(density) { 160.dp.toPx() }
    // Movement within 24 dp is handled as a tap rather than a drag.
    val tapMaxPx         = with(density) { 24.dp.toPx() }
    // Passed to the motion handler as a 140 dp margin in pixels.
    val safetyMarginPx   = with(density) { 140.dp.toPx() }


    val scrollState = rememberScrollState()


    // The sheet height is the full screen height in dp, so the entry animation starts from
    // completely off screen.
    val sheetHeightDp  = LocalConfiguration.current.screenHeightDp.dp
    val screenHeightPx = with(density) { sheetHeightDp.toPx() }


    // Holds the sheet's window y position so the blurred backdrop can be drawn in line with where
    // the sheet currently sits.
    val anchorYPx = remember { mutableFloatStateOf(0f) }


    val maxBlurRadiusPx = with(density) { 20.dp.toPx() }


    // BlurEffect render effects only take effect from Android 12 (API 31), so the blurred backdrop
    // is drawn only there.
    val isAndroid12Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    val dragTarget    = remember { mutableFloatStateOf(0f) }
    val swipeStartY   = remember { mutableFloatStateOf(0f) }
    val swipeLastY    = remember { mutableFloatStateOf(0f) }
    val isSwiping     = remember { mutableStateOf(false) }
    val isTapping     = remember { mutableStateOf(false) }
    val isDismissed   = remember { mutableStateOf(false) }



    // Drag targets are smoothed by a spring instead of applied directly, so the sheet eases toward
    // the finger and settles back when the target resets.
    val dragSmooth = animateFloatAsState(
        targetValue = dragTarget.floatValue,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 400f),
        label = "dragSmooth",
    )

    // --- 入场动画状态机 ---
    val entryOffsetPx = remember { Animatable(screenHeightPx) }

    // While uiPhase is "entering", or any value other than "resting", the sheet follows the entry
    // animation and ignores dragSmooth.
    val uiPhase = remember { mutableStateOf("entering") }


    //协程

    val coScope = rememberCoroutineScope()

    //入场动画状态机
    LaunchedEffect(Unit) {
        // The sheet starts a full screen height below its place and slides to zero in 300 ms; only
        // after that does uiPhase switch to "resting" and let drag offsets drive the sheet.
        entryOffsetPx.animateTo(0f, tween(300, easing = FastOutSlowInEasing))
        uiPhase.value = "resting"
    }


    /// ———— 抽屉偏移值
    val sheetOffsetPx = when (uiPhase.value) {
        "entering" -> entryOffsetPx.value
        "resting" -> max(0f, dragSmooth.value)
        else -> entryOffsetPx.value

    }






    //页面结构

    Box(Modifier.fillMaxSize().swipeDownDismissesKeyboard().imePadding(),
        contentAlignment = Alignment.TopStart
    ) {

        //scrim
        val scrimInteraction = remember { MutableInteractionSource() }
        // The full-screen scrim sits under the sheet, so only taps outside the sheet reach
        // onScrimTap.
        Box(Modifier.fillMaxSize().clickable(
            interactionSource = scrimInteraction,
            indication = null,//（Ripple或Dim）允许填null
            onClick = {
                onScrimTap(focusManager, model, onBack)
            },
        ))
        //抽屉
        Box(Modifier.fillMaxSize().statusBarsPadding(),
            contentAlignment = Alignment.TopStart) {
            // Only the top corners are rounded, because the sheet runs to the bottom edge of the
            // screen.
            val sheetShape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp, bottomStart = 0.dp, bottomEnd = 0.dp)

            //毛玻璃
            Box(Modifier.fillMaxWidth()
                .fillMaxSize()
                .offset { IntOffset(x = 0, y = sheetOffsetPx.roundToInt()) }
                .onGloballyPositioned { anchorYPx.floatValue = it.positionInWindow().y }
                .shadow(30.dp, sheetShape, clip = false, ambientColor = Color.Black.copy(alpha = 0.5f), spotColor = Color.Black.copy(alpha = 0.5f))
                .clip(sheetShape)

                .motionEventSpy(archiveMotionHandler(scrollState, safetyMarginPx, touchSlop, tapMaxPx,
                    threshold, uiPhase, swipeStartY, swipeLastY, isSwiping, isTapping, isDismissed,
                    dragTarget, model, coScope, entryOffsetPx, dragSmooth, screenHeightPx, onBack))

            ) {
                // Without a captured layer or on older versions, only the grey content background
                // below shows, with no frosted backdrop.
                if (layer != null && isAndroid12Plus) {
                    Box(Modifier.matchParentSize().clip(sheetShape).graphicsLayer{ renderEffect = BlurEffect(maxBlurRadiusPx, maxBlurRadiusPx, TileMode.Clamp) }
                        .drawWithContent {
                            // Draws the captured layer using level and the sheet's anchor
                            // position, so the blur shows what lies behind the sheet.
                            drawLayerContent(level, anchorYPx, layer, this)
                        })
                }
            }

            //内容
            val contentInteraction = remember { MutableInteractionSource() }
            // Tapping empty space in the sheet clears focus and closes inline editors; this
            // clickable also stops those taps reaching the scrim behind.
            Column(modifier = Modifier.fillMaxWidth()
                .fillMaxSize()
                .background(hex(0x6B6B6B), sheetShape)
                .drawWithContent {
                    drawContent()
                    // Draws a faint 0.3 dp outline along the rounded top edge only: from the left
                    // arc start at (0, r), round a 90° arc, along the top to the right arc, which
                    // ends at (w, r). With r = 32 dp the corners match sheetShape.
                    val r = 32.dp.toPx(); val w = size.width
                    val p = Path().apply {
                        // arcTo starts at 180° (the left point) and sweeps 90° clockwise to the
                        // top, then the right arc runs from 270° to 0°.
                        moveTo(0f, r); arcTo(Rect(0f, 0f, 2 * r, 2 * r), 180f, 90f, false)
                        lineTo(w - r, 0f); arcTo(Rect(w - 2 * r, 0f, w, 2 * r), 270f, 90f, false)
                    }
                    drawPath(p, Color.White.copy(alpha = 0.15f), style = Stroke(0.3.dp.toPx()))
                }
                .clickable(
                    interactionSource = contentInteraction,
                    indication = null,
                    onClick = {
                        focusManager.clearFocus()
                        model.dismissInlineEditors()
                    }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // The handle and title stay fixed, and only the weighted inner column scrolls,
                // using the same scrollState the motion handler reads.
                Column(modifier = Modifier.fillMaxSize()) {
                    // 拉手区域
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 17.dp, bottom = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(width = 48.dp, height = 6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color.White.copy(alpha = 0.3f))
                        )
                    }


                    // 标题
                    Text(
                        text = "档案",
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(bottom = 32.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    //这里处理滚动
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(scrollState)
                            .padding(top = 42.dp),
                        verticalArrangement = Arrangement.spacedBy(42.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Phase selection and dropdown state live in the model; this card only
                        // forwards the toggle and change events.
                        PhaseCard(phase, showDrop, { model.toggleDropdown() }, { model.changePhase(it) })
                        // Text edits write straight into model.values, while option and duration
                        // choices go through model methods.
                        FieldsCard(fieldDefs, model.values, model.durations, editingKey,
                            { model.toggleEditing(it) }, { k, v -> model.values[k] = v },
                            { k, v -> model.commitOption(k, v) },
                            { k, d -> model.setDurationValue(k, d) })
                        // The navigation bar padding spacer keeps the last field above the system
                        // navigation bar when scrolled to the end.
                        Spacer(Modifier.size(4.dp)); Spacer(Modifier.navigationBarsPadding())
                    }
                }
            }
        }
    }
}
