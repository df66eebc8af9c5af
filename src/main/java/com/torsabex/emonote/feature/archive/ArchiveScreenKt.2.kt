package com.torsabex.emonote.feature.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.profile.data.ArchivePhase

@Composable
private fun PhaseCard(
    phase: ArchivePhase,
    expanded: Boolean,
    onClick: () -> Unit,
    onPhaseSelected: (ArchivePhase) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val configuration = LocalConfiguration.current
    // Sizes are designed against a 402dp-wide screen and scaled to the device width, clamped so
    // that very narrow or wide screens stay readable. For example, a 360dp screen gives about
    // 0.90, and an 800dp tablet is capped at 1.18.
    val scale = (configuration.screenWidthDp / 402f).coerceIn(0.82f, 1.18f)
    val cardShape = RoundedCornerShape((24f * scale).dp)
    // The high zIndex keeps the overlaying dropdown drawn above later siblings, which would
    // otherwise paint over it because it takes up no layout space.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = (21f * scale).dp).zIndex(50f)) {
        val interaction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cardShape)
                .background(hex(0x7A7A7A), cardShape)
                .drawBehind {
                    // The 1px border is drawn behind the padded content but inside the clip.
                    // Because of the clip, half of the stroke along the edge is cut off.
                    val strokeColor = Color.White.copy(alpha = 0.1f)
                    drawRoundRect(
                        color = strokeColor,
                        cornerRadius = CornerRadius((24f * scale).dp.toPx()),
                        style = Stroke(width = 1f)
                    )
                }
                .clickable(
                    interactionSource = interaction,
                    indication = null
                ) {
                    // Focus is cleared before the toggle so an open text field drops its keyboard
                    // instead of staying focused under the menu.
                    focusManager.clearFocus()
                    onClick()
                }
                .padding(horizontal = (25f * scale).dp, vertical = (16f * scale).dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("当前状态", color = Color.White.copy(alpha = 0.9f), fontSize = (16f * scale).sp)
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy((8f * scale).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        phase.label,
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = (16f * scale).sp
                    )
                    Text(
                        text = "›",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = (15f * scale).sp,
                        modifier = Modifier.graphicsLayer {
                            // The chevron rotates to point down while the menu is open. Using
                            // graphicsLayer changes only how it is drawn, not how it is laid out.
                            rotationZ = if (expanded) 90f else 0f
                        })
                }
            }
        }
        // The dropdown is a sibling of the card inside the outer Box, not a child, so it is not
        // clipped by the card's rounded shape.
        if (expanded) {
            // Dropdown reports zero height so it overlays content below instead of pushing it down
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = (58f * scale).dp)
                    .layout { measurable, constraints ->
                        val p = measurable.measure(constraints)
                        // Reporting zero height while still placing the child lets the menu draw
                        // past the card's bounds without enlarging the parent's measured size.
                        layout(p.width, 0) { p.place(0, 0) }
                    }) {
                val dropdownShape = RoundedCornerShape((20f * scale).dp)
                Column(
                    modifier = Modifier
                        .clip(dropdownShape)
                        .background(hex(0xA8A8A8), dropdownShape)
                        .drawBehind {
                            drawRoundRect(
                                color = Color.White.copy(alpha = 0.2f),
                                cornerRadius = CornerRadius((20f * scale).dp.toPx()),
                                style = Stroke(width = 1f)
                            )
                        }
                        .padding(
                            start = (21f * scale).dp,
                            top = (17f * scale).dp,
                            end = (20f * scale).dp,
                            bottom = (20f * scale).dp
                        ),
                    verticalArrangement = Arrangement.spacedBy((10f * scale).dp)
                ) {
                    // Each phase in declaration order becomes one row. The current phase is marked
                    // only by its darker background, so selecting it again still calls
                    // onPhaseSelected.
                    ArchivePhase.entries.forEach { item ->
                        Box(
                            modifier = Modifier
                                .width((84f * scale).dp)
                                .clip(RoundedCornerShape((50f * scale).dp))
                                .background(if (item == phase) hex(0x7C7C7C) else Color.Transparent)
                                .clickable {
                                    // Clearing focus here has the same purpose as on the card.
                                    // Whether the menu closes afterwards depends on how the caller
                                    // updates the expanded flag.
                                    focusManager.clearFocus()
                                    onPhaseSelected(item)
                                }
                                .padding(vertical = (12f * scale).dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Labels are kept to a single unwrapped line so every row stays the
                            // same height within the fixed 84-unit width.
                            Text(
                                item.label,
                                color = Color.White,
                                fontSize = (14.4f * scale).sp,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
