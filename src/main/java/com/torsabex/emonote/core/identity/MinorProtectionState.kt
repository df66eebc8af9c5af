/*
 * Lists the minor-protection states and turns wire strings into them by exact enum-name match.
 */
package com.torsabex.emonote.core.identity

enum class MinorProtectionState {
    NOT_ENABLED,
    ENABLED_BY_PASSWORD,
    PENDING_VERIFICATION,
    SYSTEM_PROTECTED,
    ;

    companion object {
        // Unknown wire values map to SYSTEM_PROTECTED.
        fun fromWire(value: String): MinorProtectionState =
            entries.firstOrNull { it.name == value } ?: SYSTEM_PROTECTED
    }
}
