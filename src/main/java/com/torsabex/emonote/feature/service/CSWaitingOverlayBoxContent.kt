/*
 * Draws a vertical timeline of title and description pairs in a BoxWithConstraints scope. The
 * shared scrollOffset state picks which step is shown first, and the list wraps around so each
 * step still appears exactly once. Each row pairs a dot-and-line column with a text column. The
 * second visible row is drawn larger and in white as the highlight, and the last row drops its
 * connector line and bottom gap. Content reads scrollOffset during composition, so when another
 * caller changes it, the rotated order is composed again.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex
import kotlin.ranges.coerceAtLeast

/**
 * 대기 오버레이에 표시되는 상태 메시지를 스텝별로 보여준다.
 */
class CSWaitingOverlayBoxContent(
    private val steps: List<Pair<String, String>>,
    private val scrollOffset: MutableIntState,
    private val scale: Float,
) {

    /**
     * [steps]를 타임라인 형태로 렌더링한다.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // 스텝 블록 자체 폭은 200dp로 유지하고, 움직이는 것은 시작 x 오프셋뿐이다.
        // 넓은 오버레이에서는 200dp를 그대로 쓰고, 좁아지면 양옆 여백을 균등하게 줄여 잘림을 막는다.
        val leftOffset = ((maxWidth - 200.dp) / 2 - 15.dp).coerceAtLeast(0.dp)
        // With maxWidth 300dp the start padding is (100/2 − 15) = 35dp. At 220dp it would be −5dp,
        // which is clamped to 0dp.
        Column(
            modifier = Modifier.padding(start = leftOffset),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This is built once per Content call and shared by every row, but only the
            // highlighted dot applies it.
            val highlightShadowModifier =
                Modifier.shadow(
                    elevation = 8.dp,
                    shape = CircleShape,
                    ambientColor = Color.White.copy(alpha = 0.9f),
                    spotColor = Color.White.copy(alpha = 0.9f),
                )

            // When steps is empty the loop does not run, so the modulo below never divides by
            // zero.
            repeat(steps.size) { idx ->
                val stepIdx = (scrollOffset.intValue + idx) % steps.size
                // The highlight is tied to the second visible position, not to a step. When there
                // is only one step, no row is highlighted.
                val isHighlight = idx == 1
                val isLast = idx == steps.size - 1
                // For example, with 4 steps and scrollOffset 5, rows 0 to 3 show steps 1, 2, 3 and
                // 0.
                val (title, desc) = steps[stepIdx]

                // IntrinsicSize.Min makes the row as tall as its content, including the text
                // column's bottom padding. This gives fillMaxHeight and the connector line's
                // weight a finite height, so the line reaches the next row's dot.
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                ) {
                    // 타임라인 점/선 영역
                    Column(
                        modifier =
                            Modifier
                                .width(16.dp)
                                .fillMaxHeight(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // This 2dp top gap moves the dot down toward the first line of the title.
                        Spacer(modifier = Modifier.height(2.dp))

                        // The clip comes before the background so the fill is round. The shadow is
                        // appended afterwards through then, and only for the highlighted row.
                        Box(
                            modifier =
                                Modifier
                                    .size(if (isHighlight) 16.dp else 14.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (isHighlight) Color.White else hex(0x6E6E6E),
                                    ).then(
                                        if (isHighlight) {
                                            highlightShadowModifier
                                        } else {
                                            Modifier
                                        },
                                    ),
                        )

                        // The last row has nothing below it to connect to, so it draws no line.
                        if (!isLast) {
                            // weight(1f) gives the line all the column height left after the
                            // spacer and dot, so it stretches to the bottom of the row.
                            Box(
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .width(1.5.dp)
                                        .background(Color.White.copy(alpha = 0.14f)),
                            )
                        }
                    }

                    // 텍스트 영역
                    Column(
                        modifier =
                            Modifier.padding(
                                bottom = if (isLast) 0.dp else (20 * scale).dp,
                            ),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The highlighted title is larger, bold and pure white, so it stands out
                        // from the grey titles around it.
                        Text(
                            text = title,
                            color = if (isHighlight) Color.White else hex(0xD9D9D9),
                            fontSize = if (isHighlight) 20.sp else 16.sp,
                            fontWeight = if (isHighlight) FontWeight.Bold else FontWeight.Normal,
                        )
                        // The fixed 200dp width matches the block width assumed in leftOffset, so
                        // long descriptions wrap instead of widening the row.
                        Text(
                            text = desc,
                            modifier = Modifier.width(200.dp),
                            color = hex(0x7B7B7B),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
    }
}
