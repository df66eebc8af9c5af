/*
 * Maps a relationship status to an archive phase and gives each phase its field definitions.
 * toArchiveContent calls from() and stores the label as the phase value. Its keys must stay in
 * step with the keys listed here. fieldDefs builds a fresh list on every read, so two reads never
 * return the same instance.
 */
package com.torsabex.emonote.feature.profile.data

/** 编辑页的关系阶段——由 [RelationshipStatus] 决定，字段跟阶段走。中文名即档案内容里的阶段值。 */
enum class ArchivePhase(val label: String) {
    /**
     * toArchiveContent writes the label as the phase string, so renaming a label changes the
     * stored value.
     */
    BEFORE_LOVE("恋爱前"),
    IN_LOVE("恋爱中"),
    AFTER_LOVE("分手后"),
    NONE("无");

    /** 该阶段的字段定义。 */
    val fieldDefs: List<ArchiveFieldDef>
        get() = when (this) {
            // Duration fields carry an empty defaultValue, and their defaults live in the Duration
            // editor instead. Here both durations default to 365 days, shown in years.
            BEFORE_LOVE -> listOf(
                ArchiveFieldDef("当前称呼", ArchiveFieldEditor.Text, "EmoNote"),
                ArchiveFieldDef("对方性别", ArchiveFieldEditor.Options(listOf("男", "女")), "男"),
                ArchiveFieldDef("异地状态", ArchiveFieldEditor.Options(listOf("同城", "异地")), "同城"),
                ArchiveFieldDef("相识时长", ArchiveFieldEditor.Duration(defaultDays = 365, defaultUnit = TimeUnit.YEAR), ""),
                ArchiveFieldDef("好感时长", ArchiveFieldEditor.Duration(defaultDays = 365, defaultUnit = TimeUnit.YEAR), ""),
                ArchiveFieldDef("主导位置", ArchiveFieldEditor.Options(listOf("我", "对方", "势均力敌")), "我")
            )
            // Keeps a single relationship duration in place of the two pre-relationship ones.
            IN_LOVE -> listOf(
                ArchiveFieldDef("当前称呼", ArchiveFieldEditor.Text, "EmoNote"),
                ArchiveFieldDef("对方性别", ArchiveFieldEditor.Options(listOf("男", "女")), "男"),
                ArchiveFieldDef("异地状态", ArchiveFieldEditor.Options(listOf("同城", "异地")), "同城"),
                ArchiveFieldDef("关系时长", ArchiveFieldEditor.Duration(defaultDays = 365, defaultUnit = TimeUnit.YEAR), ""),
                ArchiveFieldDef("主导位置", ArchiveFieldEditor.Options(listOf("我", "对方", "势均力敌")), "我")
            )
            // Adds a breakup duration that defaults to 1 day, shown in days rather than years.
            AFTER_LOVE -> listOf(
                ArchiveFieldDef("当前称呼", ArchiveFieldEditor.Text, "EmoNote"),
                ArchiveFieldDef("对方性别", ArchiveFieldEditor.Options(listOf("男", "女")), "男"),
                ArchiveFieldDef("异地状态", ArchiveFieldEditor.Options(listOf("同城", "异地")), "同城"),
                ArchiveFieldDef("关系时长", ArchiveFieldEditor.Duration(defaultDays = 365, defaultUnit = TimeUnit.YEAR), ""),
                ArchiveFieldDef("分手时长", ArchiveFieldEditor.Duration(defaultDays = 1, defaultUnit = TimeUnit.DAY), ""),
                ArchiveFieldDef("主导位置", ArchiveFieldEditor.Options(listOf("我", "对方", "势均力敌")), "我")
            )
            // Edits the nickname only, though toArchiveContent may still store gender, distance or
            // dominance for this phase.
            NONE -> listOf(ArchiveFieldDef("当前称呼", ArchiveFieldEditor.Text, "EmoNote"))
        }

    companion object {
        /**
         * For example, BROKEN_UP yields AFTER_LOVE, whose label then becomes ArchiveContent.phase.
         */
        fun from(status: RelationshipStatus?): ArchivePhase = when (status) {
            RelationshipStatus.CRUSH -> BEFORE_LOVE
            RelationshipStatus.IN_LOVE -> IN_LOVE
            RelationshipStatus.BROKEN_UP -> AFTER_LOVE
            else -> NONE  // 其余状态（含 null）没有对应的档案阶段
        }
    }
}
