/*
 * Upload response: only url is required, and key and scope default to null when absent.
 */
package com.torsabex.emonote.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UploadResult(
    val url: String,
    val key: String? = null,
    val scope: String? = null,
)
