/*
 * Immutable screen state for writing or reading a diary entry: the content blocks, clarity
 * progress, mirror button availability and label, safety and minor-protection flags, and requested
 * cursor focus.
 */
package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.diary.data.SafetyUnlockCondition

/**
 * Defaults describe a fresh, editable entry: one empty text block, no id, zero clarity, and safety
 * unlocking by content rescan.
 */
data class DiaryWriteUiState(
    val title: String = "",
    val blocks: List<DiaryBlock> = listOf(DiaryBlock.Text(text = "")),
    val clarityPercent: Int = 0,
    val canOpenMirror: Boolean = false,
    val mirrorButtonText: String = "开启魔镜", // 按钮文案
    val guideUI: GuideUI = GuideUI.None,
    val showSafetyPopup: Boolean = false,
    val diaryId: Long? = null,
    val isReadOnly: Boolean = false,
    val savedReport: String? = null,
    val hasUnusedPaidService: Boolean = false,
    val identityVerifiedAdult: Boolean = false,
    val isMinorBlocked: Boolean = false,
    val minorSystemTriggered: Boolean = false,
    val companionSafetyLocked: Boolean = false,
    val mirrorLockedBySafety: Boolean = false,
    val safetyUnlockCondition: SafetyUnlockCondition = SafetyUnlockCondition.CONTENT_RESCAN,
    val safetyNoticeText: String? = null,
    val showRealNameVerification: Boolean = false,
    val createdAt: String? = null,
    val focusedBlockId: String? = null,
    val pendingFocusBlockId: String? = null,
    val pendingFocusOffset: Int? = null
) {
    /**
     * Body property, so it is left out of equals, hashCode and copy; it always reads
     * mirrorLockedBySafety.
     */
    val safetyBlocksMirror: Boolean
        get() = mirrorLockedBySafety
}
