/*
 * Two-value enum; each constant carries its Chinese display label.
 */
package com.torsabex.emonote.feature.profile.data

/** 距离状态：同城 / 异地 */
enum class DistanceState(val label: String) {
    SAME_CITY("同城"),
    LONG_DISTANCE("异地"),
}
