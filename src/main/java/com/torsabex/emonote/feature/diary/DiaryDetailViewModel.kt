package com.torsabex.emonote.feature.diary

// ---- 额度到账检测（纯逻辑）----

/**
 * 本次拉到的额度是否像"结果刚到账"：delta > 0，
 * 或 delta 非负且 total 未知（null）或比上次累计 total 涨了。
 */
internal fun isQuotaArrivalSignal(total: Int?, delta: Int, previousTotal: Int): Boolean =
    delta > 0 || (delta >= 0 && (total == null || total > previousTotal))

/** 仅在页面可见时才检测到账。 */
internal fun shouldCheckQuotaArrival(
    visible: Boolean,
    total: Int?,
    delta: Int,
    previousTotal: Int,
): Boolean = visible && isQuotaArrivalSignal(total, delta, previousTotal)

/** 出现到账信号时标记额度为脏。 */
internal fun shouldMarkQuotaDirty(total: Int?, delta: Int, previousTotal: Int): Boolean =
    isQuotaArrivalSignal(total, delta, previousTotal)
