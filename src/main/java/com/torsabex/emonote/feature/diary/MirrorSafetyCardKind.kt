/*
 * Lists six kinds of mirror safety card, each named by an enum constant.
 */
package com.torsabex.emonote.feature.diary

internal enum class MirrorSafetyCardKind {
    CRISIS,
    VIOLATION,
    PROFESSIONAL,
    PRIVACY,
    AGE_VERIFICATION_REMINDER,
    GENERIC,
}
