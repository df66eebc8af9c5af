/*
 * Converts onboarding answers into archive content whose keys match the field keys that
 * ArchivePhase lists. Identity answers and phase-dependent durations go into two separate maps.
 */
package com.torsabex.emonote.feature.profile.data

/**
 * 把本地 [OnboardingData] 映射成用户档案内容——键=用户在编辑页看见的中文名。
 * 未填的项省略键；分组为空时传 null。
 */
fun OnboardingData.toArchiveContent(): ArchiveContent {
    // The phase picks which duration keys are written. For example, CRUSH gives BEFORE_LOVE, which
    // stores the acquaintance and affection durations.
    val phase = ArchivePhase.from(relationshipStatus)
    // Identity entries are added whenever their answer is set, whatever the phase, and an empty
    // nickname is skipped.
    val identity = buildMap {
        if (nickname.isNotEmpty()) put("当前称呼", nickname)
        partnerGender?.let { put("对方性别", it.label) }
        distance?.let { put("异地状态", it.label) }
        dominance?.let {
            put(
                "主导位置",
                when (it) {
                    Dominance.SELF -> "我"
                    Dominance.PARTNER -> "对方"
                    Dominance.EQUAL -> "势均力敌"
                }
            )
        }
    }
    // Holds the duration keys of the phase's field list, so NONE leaves this map empty.
    val timing = buildMap {
        when (phase) {
            ArchivePhase.BEFORE_LOVE -> {
                put("相识时长", crushKnown.toStored())
                put("好感时长", crushAffection.toStored())
            }
            ArchivePhase.IN_LOVE -> put("关系时长", dating.toStored())
            ArchivePhase.AFTER_LOVE -> {
                put("关系时长", dating.toStored())
                put("分手时长", breakup.toStored())
            }
            ArchivePhase.NONE -> Unit
        }
    }
    // Empty maps become null. For example, NONE with no nickname or other answers gives values =
    // null and durations = null.
    return ArchiveContent(
        phase = phase.label,
        values = identity.takeIf { it.isNotEmpty() },
        durations = timing.takeIf { it.isNotEmpty() }
    )
}
