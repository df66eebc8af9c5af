/*
 * Models the minor-protection status decoded from JSON, with snake_case keys mapped to properties.
 * Defaults describe a restricted, system-triggered state, so fields absent from a payload decode
 * as protected.
 */
package com.torsabex.emonote.core.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MinorProtectionStatus(
    val state: String = "SYSTEM_PROTECTED",
    @SerialName("state_label") val stateLabel: String = "",
    @SerialName("source_label") val sourceLabel: String = "",
    @SerialName("available_feature_label") val availableFeatureLabel: String = "",
    val restricted: Boolean = true,
    @SerialName("system_triggered") val systemTriggered: Boolean = true,
    @SerialName("can_disable_by_password") val canDisableByPassword: Boolean = false,
    @SerialName("can_verify_identity") val canVerifyIdentity: Boolean = false,
    @SerialName("can_appeal") val canAppeal: Boolean = false,
    @SerialName("appeal_target") val appealTarget: String? = null,
) {
    /**
     * Recomputed from state on every read, not cached.
     */
    val stateKind: MinorProtectionState
        get() = MinorProtectionState.fromWire(state)

    companion object {
        // Unrestricted preset; labels stay empty and all capability flags false.
        val notEnabled = MinorProtectionStatus(state = "NOT_ENABLED", restricted = false, systemTriggered = false)
    }
}
