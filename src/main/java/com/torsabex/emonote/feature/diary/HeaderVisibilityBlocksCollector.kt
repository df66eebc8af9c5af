/*
 * Collects each new block list and updates the header and top spacer state that it shares with
 * TitleVisibilityCollector.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class HeaderVisibilityBlocksCollector(
private val pendingBounceBack: MutableState<Boolean>, private val lastContentLen: MutableState<Int>, private val headerSuppressUntil: MutableState<Long>, private val ui: State<DiaryWriteUiState>, private val hasTypedOnce: MutableState<Boolean>, private val topSpacerCollapsed: MutableState<Boolean>, private val headerVisible: MutableState<Boolean>
) : FlowCollector<List<DiaryBlock>> {
    override suspend fun emit(value: List<DiaryBlock>) {
        pendingBounceBack.value = false
        val body: String = DiaryBody.plainText(value)
        val trimmed = body.filterNot { it.isWhitespace() }
        // Whitespace is ignored in the count: "a b\n c" counts as 3.
        val contentLen = trimmed.length

//正文（不计空白）字数减少时，短暂抑制标题栏 350ms
        if (contentLen < lastContentLen.value) {
            headerSuppressUntil.value = System.currentTimeMillis() + 350L
        }
        lastContentLen.value = contentLen
        // The title comes from the current ui state, because this collector only receives blocks.
        val empty = body.isBlank() && ui.value.title.isBlank()
        if (empty) {
//标题与正文都为空：恢复标题栏与顶部留白，仅在状态确有变化时复位
            if (hasTypedOnce.value || topSpacerCollapsed.value || !headerVisible.value) {
                headerVisible.value = true
                hasTypedOnce.value = false
                topSpacerCollapsed.value = false
            }
        } else if (headerVisible.value) {
            headerVisible.value = false
//只有首次输入（从没打过字）才折叠顶部留白
            if (!hasTypedOnce.value) {
                hasTypedOnce.value = true
                topSpacerCollapsed.value = true
                headerSuppressUntil.value = System.currentTimeMillis() + 350L
            }
        }
        return
    }
}
