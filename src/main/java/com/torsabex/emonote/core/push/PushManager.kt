package com.torsabex.emonote.core.push

/**
 * 按推送的 type / link 解析点击落点。先按 link 匹配，type 兜底；
 * link 比较前去掉 query 与 fragment。
 */
fun resolvePushDestination(type: String?, link: String?): PushDestination {
    val base = link?.substringBefore('?')?.substringBefore('#')
    val diaryMirror = base?.let { DIARY_MIRROR.matchEntire(it) }
        ?.groupValues?.getOrNull(1)?.toLongOrNull()
    // A mirror link takes priority over any type; non-numeric or overflowing ids make toLongOrNull
    // null and fall through.
    if (diaryMirror != null) return PushDestination.MirrorReport(diaryMirror)
    return when {
        base == DIARY_CALL || type == "cs_ready" || type == "service_paused" ->
            PushDestination.ServiceCall
        base == DIARY_REPORTS || type == "report_ready" ->
            PushDestination.ServiceReports
        else -> PushDestination.None
    }
}

private const val DIARY_REPORTS = "emonote://service/reports"
private const val DIARY_CALL = "emonote://service/call"
private val DIARY_MIRROR = Regex("^emonote://diary/(\\d+)/mirror$")
