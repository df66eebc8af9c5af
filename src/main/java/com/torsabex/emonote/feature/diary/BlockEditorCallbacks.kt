package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange

/** 正文块的最近一次编辑：块 id、编辑后的文本与光标位置。 */
data class LastEdit(
    val blockId: String,
    val text: String,
    val selection: TextRange,
)

/** 块编辑器的回调体（[BlockEditCallback] 转发到这里）。 */
object BlockEditorCallbacks {
    /** 记下本块的最近一次编辑，并把本块设为光标跟随的聚焦字段。 */
    fun onBlockAction(
        lastEdit: MutableState<LastEdit?>,
        text: String,
        caretFollower: KeyboardCaretFollowerState,
        block: DiaryBlock,
        selection: MutableState<TextRange>,
    ) {
        lastEdit.value = LastEdit(block.id, text, selection.value)
        caretFollower.onFieldFocused(block.id)
    }
}
