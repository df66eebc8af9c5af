/*
 * Lists four stages of the real-name flow, from form to result.
 */
package com.torsabex.emonote.feature.diary

internal enum class RealNameStage {
    FORM,
    VERIFYING,
    SUCCESS,
    FAILURE,
}
