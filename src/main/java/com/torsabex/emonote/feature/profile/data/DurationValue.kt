/*
 * Pairs a day total with a unit and converts to and from StoredDuration.
 */
package com.torsabex.emonote.feature.profile.data

/** 展示用时长：总天数 + 单位 */
data class DurationValue(val days: Int, val unit: TimeUnit) {
    /**
     * Integer division drops leftover days, so only whole units are shown.
     */
    val display: String get() = "${days / unit.daysPerUnit}${unit.label}"

    fun toStored(): StoredDuration = StoredDuration(days = days, unit = unit.name.lowercase())

    companion object {
        // Unit names match regardless of case; unrecognised names fall back to DAY.
        fun fromStored(d: StoredDuration): DurationValue =
            DurationValue(d.days, TimeUnit.entries.firstOrNull { it.name.equals(d.unit, ignoreCase = true) } ?: TimeUnit.DAY)
    }
}
