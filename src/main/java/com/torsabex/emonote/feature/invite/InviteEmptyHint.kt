/*
 * Shows a dim, single-line hint for an empty invite list, with the font sized so the hint about
 * fits the box's maximum width.
 */
package com.torsabex.emonote.feature.invite

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@Composable
fun BoxWithConstraintsScope.InviteEmptyHint() {
    // 用最大宽度与目标字数估算可用字号，上限 12dp
    val targetChars = 21f
    // One dp is held back before dividing by 21. For example, a 211dp maxWidth gives 10dp per
    // character, while 400dp gives about 19dp and is capped at 12dp.
    val k = (maxWidth - 1.dp) / targetChars  // 近似 dp/char
    val fontDp = if (k >= 12.dp) 12.dp else k
    val fontSp: TextUnit = with(LocalDensity.current) { fontDp.toSp() }

    Text(
        text = "还没有邀请记录，邀请好友认证后会显示在这里",
        color = Color.White.copy(alpha = 0.35f),
        fontSize = fontSp,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier.padding(vertical = 14.dp)
    )
}
