/*
 * Holds the real-name form inputs, the current stage and the result message.
 */
package com.torsabex.emonote.feature.diary

internal data class RealNameUiState(
    val name: String = "",
    val idNumber: String = "",
    val agreed: Boolean = false,
    val stage: RealNameStage = RealNameStage.FORM,
    val resultMessage: String = "",
    val failureIsMinor: Boolean = false,
) {
    /**
     * Recomputed on each read; it requires both validators to pass and the agreement to be
     * checked.
     */
    val canSubmit: Boolean
        get() = isValidRealName(name) && isValidIdNumber(idNumber) && agreed
}
