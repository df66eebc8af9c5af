/*
 * Verification outcome whose field defaults let missing JSON keys decode as false, empty text or
 * null.
 */
package com.torsabex.emonote.core.identity

import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyResult(
    val success: Boolean = false,
    val isMinor: Boolean = false,
    val message: String = "",
    val minorProtection: MinorProtectionStatus? = null,
)
