/*
 * Moves the caret of one text block to the offset the ViewModel asked for, if that block is the
 * one waiting for focus.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange

internal class PendingFocusSelection(
private val block: DiaryBlock, private val text: String, private val ui: State<DiaryWriteUiState>, private val sel: MutableState<TextRange>
) {
    fun apply() {
        // block must be a DiaryBlock.Text, or this cast throws.
        if (ui.value.pendingFocusBlockId != (this.block as DiaryBlock.Text).id) {
            return
        }
//待聚焦的是本块：把光标放到 ViewModel 给出的偏移处（限制在文本范围内）
        val pendingFocusOffset = ui.value.pendingFocusOffset
        if (pendingFocusOffset != null) {
            // A collapsed range at the clamped offset: offset 12 in a 5-character text gives 5,
            // and -3 gives 0.
            sel.value = TextRange(pendingFocusOffset.coerceIn(0, this.text.length))
        }
    }
}
