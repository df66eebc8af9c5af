/*
 * Decodes a JSON payload about a diary entry's mirror state into fields that are all nullable, so
 * missing keys become null, and derives from them whether the mirror opens, whether it is
 * safety-locked, and a readiness fraction.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Most keys are snake_case through SerialName, but contentUpdatedAt uses JsonNames, so both its
 * property name and content_updated_at are accepted.
 */
@Serializable
data class CompanionResult(
    val diaryId: Long? = null,
    val complete: Boolean? = null,
    @SerialName("can_open_mirror") val canOpenMirror: Boolean? = null,
    @SerialName("mirror_clarity_percent") val mirrorClarityPercent: Int? = null,
    @SerialName("button_text") val buttonText: String? = null,
    @SerialName("gray_hint") val grayHint: String? = null,
    @SerialName("status_text") val statusText: String? = null,
    @SerialName("route_key") val routeKey: String? = null,
    val requestSeq: Int? = null,
    val stale: Boolean? = null,
    @SerialName("should_show_safety_popup") val shouldShowSafetyPopup: Boolean? = null,
    @SerialName("lock_mirror") val lockMirror: Boolean? = null,
    @SerialName("unlock_on") val unlockOn: String? = null,
    @JsonNames("content_updated_at") val contentUpdatedAt: String? = null,
    val semanticVersion: Long? = null,
    val contentVersion: Long? = null,
    val storedContentVersion: Long? = null,
    val staleWrite: Boolean? = null,
    val contentMismatch: Boolean? = null,
    val deleted: Boolean? = null,
    @SerialName("raw_mirror_clarity_percent") val rawMirrorClarityPercent: Int? = null,
    @SerialName("semantic_axes") val semanticAxes: List<SemanticAxis>? = null,
    @SerialName("current_diary_char_count") val currentDiaryCharCount: Int? = null,
    @SerialName("safety_evaluated") val safetyEvaluated: Boolean? = null,
) {
    /**
     * An explicit can_open_mirror wins, even when false; only if it is absent does complete
     * decide, and a null complete means closed.
     */
    val canOpen: Boolean
        get() = canOpenMirror ?: (complete == true)

    /**
     * A missing lock_mirror counts as unlocked.
     */
    val safetyLocked: Boolean
        get() = lockMirror == true

    /**
     * The percent becomes a fraction clamped to 0..1, so 45 gives 0.45 and 130 gives 1.0; without
     * a percent it falls back to 1.0 or 0.0 by canOpen.
     */
    val readiness: Double
        get() = mirrorClarityPercent?.let { (it / 100.0).coerceIn(0.0, 1.0) }
            ?: if (canOpen) 1.0 else 0.0
}
