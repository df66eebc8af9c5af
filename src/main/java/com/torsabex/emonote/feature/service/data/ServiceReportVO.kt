/*
 * Serializable status and action guide pair; absent keys decode as null.
 */
package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

@Serializable
data class ServiceReportVO(
    val status: String? = null,
    val actionGuide: String? = null
)
