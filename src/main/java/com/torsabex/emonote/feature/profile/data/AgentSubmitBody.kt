/*
 * Holds optional contact details as a kotlinx-serializable data class.
 */
package com.torsabex.emonote.feature.profile.data

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so callers may set any subset.
 */
@Serializable
data class AgentSubmitBody(
    val phone: String? = null,
    val contactName: String? = null,
    val region: String? = null,
    val wechat: String? = null,
    val remark: String? = null,
)
