/*
 * Holds one emergency contact decoded from JSON, with the name and phone already masked.
 */
package com.torsabex.emonote.core.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys onto these properties.
 */
@Serializable
data class EmergencyContact(
    val id: Long,
    @SerialName("name_masked") val nameMasked: String,
    @SerialName("phone_masked") val phoneMasked: String,
    val relation: String,
    @SerialName("relation_label") val relationLabel: String,
)
