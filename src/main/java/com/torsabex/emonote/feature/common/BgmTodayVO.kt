/*
 * Serializable value with three nullable fields that default to null, so any of them may be
 * missing from the input.
 */
package com.torsabex.emonote.feature.common

import kotlinx.serialization.Serializable

@Serializable
data class BgmTodayVO(
    val objectKey: String? = null,
    val url: String? = null,
    val scheduled: Boolean? = null,
)
