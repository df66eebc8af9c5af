/*
 * Four relationship stages, each carrying a Chinese display label.
 */
package com.torsabex.emonote.feature.profile.data

enum class RelationshipStatus(val label: String) {
    CRUSH("恋爱前"),
    IN_LOVE("恋爱中"),
    BROKEN_UP("分手后"),
    NONE("无");
}
