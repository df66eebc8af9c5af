/*
 * Collects each new title and restores the header and top spacer once both title and body are
 * blank.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class TitleVisibilityCollector(
private val pendingBounceBack: MutableState<Boolean>, private val ui: State<DiaryWriteUiState>, private val hasTypedOnce: MutableState<Boolean>, private val topSpacerCollapsed: MutableState<Boolean>, private val headerVisible: MutableState<Boolean>
) : FlowCollector<String> {
    /**
     * Unlike the blocks collector, a non-blank title changes nothing here; hiding the header
     * happens only on block changes.
     */
    override suspend fun emit(value: String) {
        pendingBounceBack.value = false
//标题与正文都为空：恢复标题栏与顶部留白，仅在状态确有变化时复位
        if (DiaryBody.plainText(ui.value.blocks).isBlank() && value.isBlank()) {
            val topPadChanged = hasTypedOnce.value || topSpacerCollapsed.value || !headerVisible.value
            if (topPadChanged) {
                headerVisible.value = true
                hasTypedOnce.value = false
                topSpacerCollapsed.value = false
            }
        }
        return
    }
}
