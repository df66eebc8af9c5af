/*
 * Serializable payload holding a real name and ID number for identity verification.
 */
package com.torsabex.emonote.core.identity

import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyRequest(
    val realName: String,
    val idNumber: String,
)
