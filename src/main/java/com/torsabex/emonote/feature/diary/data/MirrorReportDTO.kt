/*
 * Holds a mirror report and its optional audio data as a kotlinx-serializable record whose fields
 * are all nullable.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when keys are absent.
 */
@Serializable
data class MirrorReportDTO(
    val status: String?      = null,
    val report: String?      = null,
    val audioTotal: Int?     = null,
    val audioReady: Int?     = null,
    val audioUrls: List<String>?      = null,
    val audioFullUrl: String?         = null,
    val audioEnvelopes: List<List<Double>>? = null,
    val audioTexts: List<String>?     = null,
)
