package com.torsabex.emonote.feature.mirror

/**
 * 镜像报告阶段——`state` 流的具体形态。
 *
 * - [Idle]：无报告可读。
 * - [NeedPurchase]：需要先付费。
 * - [Generating]：报告生成中。
 * - [Report]：服务端返回的镜像报告文本；[Report.freshNote] 区分刚生成（true）与重新读出（false）。
 * - [Failed]：生成失败，携带 msg。
 */
sealed interface MirrorPhase {
    object Idle : MirrorPhase
    object NeedPurchase : MirrorPhase

    /**
     * 处理中。
     *
     * 字段都是状态机生命周期控制标志（[startMs] 起始时刻；[finishing] /
     * [failing] / [resumed] / [backgrounded] 给各分支守门）。
     */
    data class Generating(
        val startMs: Long = System.currentTimeMillis(),
        val finishing: Boolean = false,
        val failing: Boolean = false,
        val resumed: Boolean = false,
        val backgrounded: Boolean = false,
    ) : MirrorPhase
    data class Report(
        val text: String,
        /** 刚生成到达（true）→ 渐显；重新读出（false）→ 整块静态出现 */
        val freshNote: Boolean = false,
    ) : MirrorPhase
    data class Failed(val msg: String) : MirrorPhase
}
