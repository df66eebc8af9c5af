/*
 * Decorates the title field and draws a grey bold serif placeholder while the title is empty.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.designsystem.SourceHanSerif

internal class TitlePlaceholder(
private val titleSp: TextUnit, private val titleTrackingSp: TextUnit, private val titleLineSp: TextUnit, private val ui: State<DiaryWriteUiState>
) {
//标题输入框的装饰：标题为空时显示占位文字
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // isEmpty, not isBlank, is used here, so a title of only spaces hides the placeholder.
        if (ui.value.title.isEmpty()) {
            Text(
                text = "标题",
                color = hex(0x6B6B6B),
                fontSize = this.titleSp,
                fontWeight = FontWeight.Bold,
                fontFamily = SourceHanSerif,
                letterSpacing = this.titleTrackingSp,
                lineHeight = this.titleLineSp
            )
        }
        // The field itself is always drawn, with or without the placeholder.
        inner()
    }
}
