/*
 * Holds the minor-protection gate flags; whether access is blocked depends only on the restricted
 * flag.
 */
package com.torsabex.emonote.core.identity

data class MinorProtectionGateState(
    val restricted: Boolean,
    val systemTriggered: Boolean,
) {
    fun isBlocked(): Boolean = restricted
}
