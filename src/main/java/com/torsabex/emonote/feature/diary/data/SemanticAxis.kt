/*
 * Serializable axis entry: key and status must be present when decoding, while evidence defaults
 * to empty.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

@Serializable
data class SemanticAxis(
    val key: String,
    val status: String,
    val evidence: String = ""
)
