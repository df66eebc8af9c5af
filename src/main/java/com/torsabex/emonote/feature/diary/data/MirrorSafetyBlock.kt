/*
 * Decodes a safety block from a mirror response, where every field has a default, so missing keys
 * never fail decoding. Callers read the resolved lockMirror and unlockOn properties, which fall
 * back to blocked when the optional wire fields are absent, and unlockCondition parses the
 * resolved string.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With blocked true and no lock_mirror or unlock_on, lockMirror is true and unlockOn is
 * "content_rescan". With blocked false, they are false and "not_locked". Wire values that are
 * present override blocked.
 */
@Serializable
data class MirrorSafetyBlock(
    val blocked: Boolean = false,
    @SerialName("notice_key") val noticeKey: String = "",
    @SerialName("notice_text") val noticeText: String = "",
    val popup: SafetyPopupContent? = null,
    // 舊回應沒有這兩個欄位時解析為 null；呼叫端一律經過下面的決議屬性取值，
    // 不直接碰 wire 欄位。
    @SerialName("lock_mirror") private val lockMirrorWire: Boolean? = null,
    @SerialName("unlock_on") private val unlockOnWire: String? = null,
    // 危機判定的線索標記；缺欄時解析為 `false`。
    @SerialName("minor_clue") val minorClue: Boolean = false,
    // 缺欄時取預設值（engine=null、redacted_text=null、popup_pending=false）。
    val engine: String? = null,
    @SerialName("redacted_text") val redactedText: String? = null,
    @SerialName("popup_pending") val popupPending: Boolean = false,
) {
    /** 客戶端是否鎖住鏡子。缺欄時沿用 `blocked`。 */
    val lockMirror: Boolean get() = lockMirrorWire ?: blocked

    /** 解鎖策略字串。缺欄時依 `blocked` 決定：
     *  鎖住時為 `"content_rescan"`，否則為 `"not_locked"`。 */
    val unlockOn: String get() = unlockOnWire ?: if (blocked) "content_rescan" else "not_locked"

    /** 由 `unlockOn` 策略字串轉成的解鎖條件。 */
    val unlockCondition: SafetyUnlockCondition
        get() = SafetyUnlockCondition.fromWire(unlockOn)
}
