/*
 * Single-field request body carrying the password that enables or disables minor protection.
 */
package com.torsabex.emonote.core.identity

import kotlinx.serialization.Serializable

@Serializable
data class MinorPasswordBody(
    val password: String,
)
