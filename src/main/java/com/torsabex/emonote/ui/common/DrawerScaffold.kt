package com.torsabex.emonote.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A reusable glassmorphic bottom-anchored drawer/sheet with:
 * - Backdrop dimming and tap-to-close
 * - Rounded top corners and top border highlight
 * - Translucent white + dark glass fill
 * - Drag handle (grabber)
 * - Navigation bars padding
 * - Drag-to-dismiss with smooth snap
 *
 * @param onDismiss Called when the drawer should be dismissed
 * @param modifier Optional modifiers applied to the root container
 * @param maxHeightFraction Optional clamp for the sheet height relative to the available height
 * @param dimmed Whether to show backdrop dim (default false)
 * @param content Content placed inside the drawer (below the grabber)
 */
@Composable
fun DrawerScaffold(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    maxHeightFraction: Float? = null,
    dimmed: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    // Both pixel values are read each recomposition and captured by the drag lambdas, which are
    // keyed on Unit and so keep the values from the first composition.
    val dismissThresholdPx = with(density) { DrawerTokens.DismissThresholdDp.toPx() }
    // Screen height, not the sheet's own height, is used as the close target so it covers every
    // maxHeightFraction.
    val screenHeightPx = with(density) { config.screenHeightDp.dp.toPx() }
    val scope = rememberCoroutineScope()

    // Offset is kept at 0 or above, so the sheet can only be dragged down, never lifted above its
    // resting spot.
    var offsetY by remember { mutableFloatStateOf(0f) }
    var isClosing by remember { mutableStateOf(false) }
    // Drag updates also go through this tween, so the sheet trails the finger slightly rather than
    // tracking it exactly.
    val animatedOffset: Float by animateFloatAsState(
        targetValue = offsetY,
        animationSpec = tween(durationMillis = if (isClosing) 200 else 250),
        label = "drawerOffset",
    )

    // The backdrop is placed first so the sheet above it takes touches within its bounds; taps
    // outside fall through to the backdrop and dismiss.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Backdrop
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (dimmed) Color.Black.copy(alpha = 0.35f) else Color.Transparent)
                .pointerInput(Unit) { detectTapGesturesClose(onDismiss) }
        )

        // The same radius drives the clip and the border arcs so the highlight follows the clipped
        // corners.
        val shape = RoundedCornerShape(topStart = DrawerTokens.TopCornerRadius, topEnd = DrawerTokens.TopCornerRadius)

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .then(
                    if (maxHeightFraction != null) Modifier.fillMaxHeight(maxHeightFraction) else Modifier
                )
                .offset { IntOffset(x = 0, y = animatedOffset.toInt()) }
                .clip(shape)
                .background(DrawerTokens.GlassWhite)
                .background(DrawerTokens.GlassDark)
                .glassTopLeftBorder(DrawerTokens.TopCornerRadius, DrawerTokens.BorderHighlight)
                .pointerInput(Unit) {
                    // The sheet consumes vertical drags, so they never reach the backdrop; only
                    // drags ending past the threshold dismiss, anything shorter springs back to 0.
                    detectVerticalDragGestures(
                        onVerticalDrag = { _, dragAmount ->
                            offsetY = (offsetY + dragAmount).coerceAtLeast(0f)
                        },
                        onDragEnd = {
                            if (offsetY > dismissThresholdPx) {
                                // Set before the new target so the animation picks the shorter 200
                                // ms tween for the slide-out instead of the 250 ms snap-back.
                                isClosing = true
                                // Targeting the full screen height pushes the sheet out of view
                                // for any sheet height, since the offset is measured from its
                                // resting position at the bottom.
                                offsetY = screenHeightPx
                                // Let the slide-out animation run, then dismiss
                                scope.launch {
                                    // The close tween is 200 ms, so dismissing after 180 ms
                                    // removes the sheet just before it reaches the screen bottom;
                                    // raising the delay past 200 leaves it parked offscreen,
                                    // lowering it cuts the slide short.
                                    delay(180) // Slightly less than the animation duration
                                    onDismiss()
                                }
                            } else {
                                // Snapping back reuses the 250 ms tween because isClosing is still
                                // false here.
                                offsetY = 0f
                            }
                        }
                    )
                }
                .padding(horizontal = DrawerTokens.HorizontalPadding)
                .padding(bottom = DrawerTokens.BottomPadding)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The grabber is drawn inside the horizontal padding and above the content, so it
            // scrolls with nothing and always leads the sheet.
            Grabber()
            content()
        }
    }
}

@Composable
private fun Grabber() {
    Box(
        modifier = Modifier
            .padding(top = 14.dp, bottom = 12.dp)
            .size(width = 48.dp, height = 6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(DrawerTokens.GrabberColor)
    )
}

/**
 * Draws a border along the left and top edges, with arcs at both top corners.
 * We intentionally use the modifier's size so this respects full component bounds, not screen edges.
 */
fun Modifier.glassTopLeftBorder(radius: Dp, color: Color): Modifier = this.then(
    Modifier.drawWithContent {
        // draw content first
        drawContent()
        // The arcs span a 2r square from the top corners; with r = 24 px each arc fills a 48 by 48
        // px box, and the top line runs from 24 px to width minus 24 px to meet them.
        val r = radius.toPx()
        // The top line sits half a stroke down so its full width stays inside the clipped bounds.
        val strokeW = 1.dp.toPx()
        // vertical left border
        drawLine(color = color, start = Offset(0f, size.height), end = Offset(0f, r), strokeWidth = strokeW)
        // horizontal top border (starting after corner)
        drawLine(color = color, start = Offset(r, strokeW / 2), end = Offset(size.width - r, strokeW / 2), strokeWidth = strokeW)
        // quarter arcs for the rounded top corners
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = Offset(0f, 0f),
            size = androidx.compose.ui.geometry.Size(r * 2, r * 2),
            style = Stroke(width = strokeW)
        )
        // The right arc starts at 270 degrees, the top of its oval, and sweeps clockwise to the
        // right edge.
        drawArc(
            color = color,
            startAngle = 270f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = Offset(size.width - r * 2, 0f),
            size = androidx.compose.ui.geometry.Size(r * 2, r * 2),
            style = Stroke(width = strokeW)
        )
    }
)

private suspend fun PointerInputScope.detectTapGesturesClose(
    onClose: () -> Unit
) {
    // Any tap on the backdrop, dimmed or transparent, calls onClose at once with no slide-out
    // animation.
    detectTapGestures(onTap = { onClose() })
}
