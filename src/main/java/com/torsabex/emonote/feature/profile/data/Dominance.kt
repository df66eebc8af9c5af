/*
 * Three dominance choices, each paired with the text shown to users.
 */
package com.torsabex.emonote.feature.profile.data

/** 关系中谁更占主导位置 */
enum class Dominance(val label: String) {
    SELF("我在关系中更占主导位置"),
    PARTNER("对方更占主导位置"),
    EQUAL("势均力敌/互相尊重"),
}
