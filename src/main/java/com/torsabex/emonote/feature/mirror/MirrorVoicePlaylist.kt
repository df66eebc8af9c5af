/*
 * Immutable playback state for a segmented voice stream. markPlaying, markCompleted and absorb
 * each return a new copy, so callers must keep the returned value. absorb merges a server response
 * and, if playback stalled waiting for segments, names the segment to resume.
 */
package com.torsabex.emonote.feature.mirror

/**
 * 一段连续音声的累积播放状态：服务端已产出到第几段的 URL 表、当前正在播第几段、已连续播放完
 * 到第几段。本类只回答「据此新快照下一段播哪段」，不触碰播放器。
 */
data class MirrorVoicePlaylist(
    /** URL 表：下标 = 段号。 */
    val urls: List<String>,
    /** 服务端报告的预期总段数；未知时 null（视作尚有后续）。 */
    val totalSegments: Int?,
    /** 当前正在播的段号；未在播时 null。 */
    val playingIndex: Int?,
    /** 已连续播放完到第几段（全无则 -1）。 */
    val completedThrough: Int,
) {
    /** 是否已播完全部预期段。 */
    val isComplete: Boolean get() = totalSegments != null && completedThrough + 1 >= totalSegments

    /** 断流：已播完当前全部段、服务端尚未报完成、当前未在播。 */
    val isStarved: Boolean get() = !isComplete && playingIndex == null && completedThrough + 1 >= urls.size

    /**
     * Throws IllegalArgumentException for any index outside the current URL table.
     */
    fun markPlaying(index: Int): MirrorVoicePlaylist {
        require(index in urls.indices)
        return copy(playingIndex = index)
    }

    fun markCompleted(index: Int): MirrorVoicePlaylist {
        require(index in urls.indices)
        // Keeps completedThrough from moving backwards: completing 1 after 3 leaves it at 3.
        return copy(playingIndex = null, completedThrough = maxOf(completedThrough, index))
    }

    /** 段落彻底完成后据此推进：null 表示没有可播的下一段。 */
    fun nextIndexAfterCompletion(completedIndex: Int): Int? {
        // Looks only at the URL table, so completing 2 of three URLs gives null even when more
        // segments are still expected.
        val next = completedIndex + 1
        return if (next in urls.indices) next else null
    }

    data class AppendResult(
        val playlist: MirrorVoicePlaylist,
        /** 本次响应相对表尾新增的 URL。 */
        val newUrls: List<String>,
        /** 是否应从断流中续播（即 [resumeIndex] 非 null）。 */
        val shouldResumeFromStarvation: Boolean,
        /** 真正被卡住、此刻应续播的段号；null = 正常追加（要么本就在播、要么已播完/耗尽）。 */
        val resumeIndex: Int?,
    )

    /**
     * 吸收一次服务端合并响应：表只认更长的（较短表丢弃）、刷新总段数；若正因断流且新段已到，
     * 返回续播锚点。
     */
    fun absorb(urls: List<String>, totalSegments: Int?): AppendResult {
        val absorbed = copy(
            urls = if (urls.size >= this.urls.size) urls else this.urls,
            totalSegments = totalSegments ?: this.totalSegments,
        )
        val newUrls = if (urls.size > this.urls.size) urls.subList(this.urls.size, urls.size) else emptyList()
        /**
         * Starvation is judged on the state before absorbing. Example: completedThrough 1, two
         * URLs, nothing playing, total unknown; a four-URL response gives two new URLs and
         * resumeIndex 2.
         */
        val resumeIndex = (completedThrough + 1).takeIf { isStarved && newUrls.isNotEmpty() && it in absorbed.urls.indices }
        return AppendResult(absorbed, newUrls, resumeIndex != null, resumeIndex)
    }

    /** 相对前一刻快照新增的 URL。 */
    fun newUrlsComparedWith(previous: MirrorVoicePlaylist): List<String> =
        if (urls.size > previous.urls.size) urls.subList(previous.urls.size, urls.size) else emptyList()

    companion object {
        fun initial(urls: List<String>, totalSegments: Int?): MirrorVoicePlaylist =
            MirrorVoicePlaylist(urls = urls, totalSegments = totalSegments, playingIndex = null, completedThrough = -1)
    }
}
