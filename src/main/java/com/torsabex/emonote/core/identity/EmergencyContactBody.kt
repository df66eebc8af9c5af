/*
 * Serializable body that sends an emergency contact's name, phone and relation as JSON fields.
 */
package com.torsabex.emonote.core.identity

import kotlinx.serialization.Serializable

@Serializable
data class EmergencyContactBody(val name: String, val phone: String, val relation: String)
