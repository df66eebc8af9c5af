/*
 * Draws one diary card as a Compose column: title, an optional date line, a clipped body, a thin
 * clarity bar and a footer with the image count, the tags and the card's position. The card's
 * offset, tilt, fade and scale are set inside a graphics layer, so they change only how it is
 * drawn, not how it is laid out. The second overload wraps the composable call in a lambda and
 * runs it with a composer and change flags it is handed, so that its caller can restart the card.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.diary.data.DiaryDTO

/**
 * One diary card of the notebook fan. The card is moved by [offsetX]/[offsetY] and tilted with its
 * horizontal offset; [progress] is the mirror clarity (0…1) drawn as a bar; the body shows [rows]
 * lines, twice as many when [expanded]; [images] and [tags] add a footer line when present.
 */
@Composable
fun DiaryDetailScreenContent(
    expanded: Boolean,
    diary: DiaryDTO,
    offsetX: Float,
    offsetY: Float,
    index: Int,
    selected: Boolean,
    alpha: Float,
    modifier: Modifier,
    title: String,
    tags: Set<*>?,
    images: Set<*>?,
    progress: Float,
    columns: Int,
    rows: Int,
    count: Int,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .graphicsLayer {
                translationX = offsetX
                translationY = offsetY
                // The tilt grows with the horizontal offset as a share of the card's width. For
                // example, a 400 px card moved 200 px tilts 4 degrees, and a full width gives 8.
                // The width check keeps the tilt at 0 while the size is still zero.
                rotationZ = if (size.width > 0f) offsetX / size.width * 8f else 0f
                this.alpha = alpha
                // Unselected cards are drawn at 90 %. Because this scaling happens in the graphics
                // layer, neighbouring cards do not reflow.
                val s = if (selected) 1f else 0.9f
                scaleX = s
                scaleY = s
            }
            .clip(shape)
            .background(hex(0x6B6B6B), shape)
            .border(0.2.dp, AppColor.phoneButtonBorder, shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only the first ten characters of diaryDate are shown, and no date line is drawn when it
        // is null.
        diary.diaryDate?.let { Text(it.take(10), color = AppColor.textOnDark, fontSize = 13.sp) }
        // Full content is preferred over the snippet, and the body is empty when both are null.
        // The line limit doubles when expanded, so 3 rows become 6.
        Text(
            (diary.content ?: diary.snippet).orEmpty(),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 15.sp,
            maxLines = if (expanded) rows * 2 else rows,
            overflow = TextOverflow.Ellipsis,
        )
        // With fill = false, this spacer takes only leftover height when the column is bounded,
        // which pushes the bar and footer to the bottom.
        Spacer(Modifier.weight(1f, fill = false))
        Box(
            Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp))
                .background(Color.White.copy(alpha = 0.15f)),
        ) {
            // The fill fraction is clamped, so 1.4 draws a full bar and -0.2 draws an empty one.
            Box(
                Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp)
                    .background(hex(0x5695F8)),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each footer item appears only when its set is non-null and non-empty. The image item
            // shows just the count.
            if (!images.isNullOrEmpty()) Text("图片 ${images.size}", color = AppColor.textOnDark, fontSize = 12.sp)
            if (!tags.isNullOrEmpty()) Text(tags.joinToString(" "), color = AppColor.textOnDark, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // index is zero-based, so index 2 of 5 cards reads "3/5".
            Text("${index + 1}/$count", color = AppColor.textOnDark, fontSize = 12.sp)
        }
    }
}

/** The restart entry that [DiaryDetailScreenContentRecomposer] calls with the composer it is given. */
fun DiaryDetailScreenContent(
    expanded: Boolean,
    diary: DiaryDTO,
    offsetX: Float,
    offsetY: Float,
    index: Int,
    selected: Boolean,
    alpha: Float,
    modifier: Modifier,
    title: String,
    tags: Set<*>?,
    images: Set<*>?,
    progress: Float,
    columns: Int,
    rows: Int,
    count: Int,
    composer: Composer,
    changed: Int,
) {
    // Captures every card argument and runs the card with the given composer and change flags.
    val content: @Composable () -> Unit = {
        DiaryDetailScreenContent(expanded, diary, offsetX, offsetY, index, selected, alpha, modifier, title, tags, images, progress, columns, rows, count)
    }
    // A composable lambda is compiled as a function of (Composer, Int).
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}
