/*
 * Turns wire strings into unlock conditions; anything except "any_edit" or "not_locked", unknown
 * values included, becomes CONTENT_RESCAN.
 */
package com.torsabex.emonote.feature.diary.data

enum class SafetyUnlockCondition {
    CONTENT_RESCAN,
    ANY_EDIT,
    NOT_LOCKED;

    companion object {
        fun fromWire(value: String): SafetyUnlockCondition = when (value) {
            "any_edit" -> ANY_EDIT
            "not_locked" -> NOT_LOCKED
            else -> CONTENT_RESCAN
        }
    }
}
