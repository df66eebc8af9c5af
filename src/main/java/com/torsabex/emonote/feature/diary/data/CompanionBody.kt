/*
 * Request payload for DiaryApi.companion; only content is required, and every other field defaults
 * to null.
 */
package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only clientToken is renamed, to the JSON key client_token.
 */
@Serializable
data class CompanionBody(
    val diaryId: Long? = null,
    val folderId: Long? = null,
    val title: String? = null,
    val diaryDate: String? = null,
    val content: String,
    val contentRich: String? = null,
    val requestSeq: Int? = null,
    @SerialName("client_token") val clientToken: String? = null,
    val semanticOnly: Boolean? = null,
)
