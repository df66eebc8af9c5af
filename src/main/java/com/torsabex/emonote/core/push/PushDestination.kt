package com.torsabex.emonote.core.push

/** 推送点击落点在 app 内要跳的目标。 */
sealed class PushDestination {
    /** 服务通话入口。 */
    data object ServiceCall : PushDestination()
    /** 服务报告列表。 */
    data object ServiceReports : PushDestination()
    /** 指定日记的照妖镜报告。 */
    data class MirrorReport(val diaryId: Long) : PushDestination()
    /** 未识别 / 无有效落点 → 不导航。 */
    data object None : PushDestination()
}
