package com.torsabex.emonote.feature.profile.data

/**
 * 档案引导中收集的本地数据。
 * 时长类字段用 [DurationInput] 承载（value 为空串表示未填，转存时为零值）。
 */
data class OnboardingData(
    val nickname: String = "",
    val selfGender: Gender? = null,
    val relationshipStatus: RelationshipStatus? = null,
    val partnerGender: Gender? = null,
    val distance: DistanceState? = null,
    val crushKnown: DurationInput = DurationInput(),
    val crushAffection: DurationInput = DurationInput(),
    val dating: DurationInput = DurationInput(),
    val hasIssue: Boolean? = null,
    val breakup: DurationInput = DurationInput(),
    val dominance: Dominance? = null,
)
