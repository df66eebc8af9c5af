package com.torsabex.emonote.feature.diary.data

/**
 * Action chosen from a safety popup, mapped from its wire string.
 *
 * - [DISMISS] — close the popup.
 * - [VERIFY_AGE] — start age verification.
 * - [CONTINUE_REDACTED] — continue with the note redacted.
 */
enum class SafetyPopupAction {
    DISMISS,
    VERIFY_AGE,
    CONTINUE_REDACTED;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "dismiss", any other casing and unknown strings
         * all map to DISMISS.
         */
        fun fromWire(value: String): SafetyPopupAction = when (value) {
            "verify_age" -> VERIFY_AGE
            "continue_redacted" -> CONTINUE_REDACTED
            // Unknown wire values fall back to dismissing.
            else -> DISMISS
        }
    }
}
