/*
 * Converts raw duration text into a stored day total.
 */
package com.torsabex.emonote.feature.profile.data

/** 时长输入（空串表示未填） */
data class DurationInput(val value: String = "", val unit: TimeUnit = TimeUnit.DAY) {
    /**
     * Empty or non-numeric text becomes zero days; the unit is stored as its lowercase enum name.
     */
    fun toStored(): StoredDuration = StoredDuration(days = (value.toIntOrNull() ?: 0) * unit.daysPerUnit, unit = unit.name.lowercase())
}
