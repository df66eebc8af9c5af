package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torsabex.emonote.designsystem.AppColor

// Pill-shaped call-to-action button; it is only clickable while selected.
@Composable
internal fun PrimaryButton(
    text: String,
    showArrow: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    val modifier = Modifier
        .width(150.dp)
        .height(50.dp)
    // Corner radius 25.dp is half the 50.dp height, so the ends form full semicircles and the
    // button reads as a pill.
    val shape = RoundedCornerShape(25.dp)

    // Clip comes before background and clickable so the fill and the press ripple stay inside the
    // rounded shape. The border is drawn over it with the same shape. When selected its width is
    // 0.dp, so only the white fill shows.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) Color.White else AppColor.phoneButtonFill)
            .border(
                width = if (selected) 0.dp else 0.2.dp,
                color = AppColor.phoneButtonBorder,
                shape = shape
            )
            .clickable(enabled = selected, onClick = { onClick() }),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Label and arrow share one color rule: black on the white selected fill, the on-dark
            // text color otherwise.
            Text(
                text = text,
                color = if (selected) Color.Black else AppColor.textOnDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            if (showArrow) {
                Text(
                    text = "\u2192",
                    color = if (selected) Color.Black else AppColor.textOnDark,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

}
