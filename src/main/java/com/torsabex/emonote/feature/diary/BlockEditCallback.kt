package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange

/**
 * Zero-argument callback that forwards its captured state, text, caret follower, block and
 * selection to BlockEditorCallbacks.onBlockAction.
 */
class BlockEditCallback(
private val lastEdit: MutableState<LastEdit?>, private val text: String, private val caretFollower: KeyboardCaretFollowerState, private val block: DiaryBlock, private val selection: MutableState<TextRange>
) : Function0<Unit> {
    override fun invoke() {
        BlockEditorCallbacks.onBlockAction(this.lastEdit, this.text, this.caretFollower, this.block, this.selection)
    }
}
