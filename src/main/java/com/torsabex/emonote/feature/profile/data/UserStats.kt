/*
 * Serializable profile counters; any field missing from input decodes as zero.
 */
package com.torsabex.emonote.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable data class UserStats(
    val diaryCount: Int = 0,
    val folderCount: Int = 0,
    val usedDays: Int = 0,
    val serviceCount: Int = 0,
)
