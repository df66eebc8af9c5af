/*
 * Writes new text and selection into the shared editor value, but only when the visible text
 * differs from the wanted text.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class EditorValueSync(
private val sentinel: String, private val text: String, private val physText: String, private val physSel: TextRange, private val editorValue: MutableState<TextFieldValue>
) {

    fun apply() {
//去掉哨兵前缀后的编辑器文本与 text 不一致时，才同步编辑器内容
        val current = if (this.sentinel.isEmpty()) {
            editorValue.value.text
        } else {
        editorValue.value.text.removePrefix(this.sentinel)
        }
        // A change in selection alone never gets here, so the caret the user placed is kept.
        if (current != this.text) {
            // Text and selection are both replaced, so physText must already hold any prefix the
            // editor needs.
            editorValue.value = TextFieldValue(this.physText, this.physSel)
        }
    }
}
