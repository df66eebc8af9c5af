/*
 * Serializable diary segment: type is required, while text, key and ratio default to null.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

@Serializable
data class DiarySegmentDTO(
    val type: String,
    val text: String? = null,
    val key: String? = null,
    val ratio: Float? = null,
)
