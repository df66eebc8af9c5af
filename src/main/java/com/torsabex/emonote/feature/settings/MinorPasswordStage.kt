package com.torsabex.emonote.feature.settings

/** 三段密码流程当前处于哪一段。 */
enum class MinorPasswordStage {
    /**
     * Stages run in declared order; FIRST starts the flow.
     */
    FIRST,         // 首次输入
    REPEAT,        // 再输一次
    FINAL_CONFIRM, // 最终确认
}
