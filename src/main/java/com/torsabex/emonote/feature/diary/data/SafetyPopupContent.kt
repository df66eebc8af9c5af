/*
 * Describes a safety popup decoded from JSON, where outcome_bullets and primary_hotline are the
 * wire names; every field has a default, so absent keys still decode.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SafetyPopupContent(
    val title: String = "",
    val lines: List<String> = emptyList(),
    @SerialName("outcome_bullets") val outcomeBullets: List<String> = emptyList(),
    val hotlines: List<String> = emptyList(),
    @SerialName("primary_hotline") val primaryHotline: String? = null,
    val action: String = "dismiss"
) {
    /**
     * Computed on every read from the raw action string, so it follows the current action value.
     */
    val actionKind: SafetyPopupAction
        get() = SafetyPopupAction.fromWire(action)
}
