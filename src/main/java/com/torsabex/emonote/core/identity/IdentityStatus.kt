/*
 * Serializable identity flags; a field missing from the payload decodes as false.
 */
package com.torsabex.emonote.core.identity

import kotlinx.serialization.Serializable

@Serializable
data class IdentityStatus(
    val verified: Boolean = false,
    val isMinor: Boolean = false,
)
