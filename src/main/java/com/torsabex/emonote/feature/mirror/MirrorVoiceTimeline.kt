/*
 * Maps a voice segment to a report paragraph by counting non-whitespace characters, so segment and
 * paragraph positions share one scale.
 */
package com.torsabex.emonote.feature.mirror

/**
 * 语音转述进度映射纯逻辑：按分段正文把音声进度投到镜本段落，驱动跟读。
 * 分段正文须与报告逐字循序对齐（忽略空白），对不上或无分段正文时关闭跟读。
 */
object MirrorVoiceTimeline {

    /** 映射可用：报告与分段正文拼接后逐字对齐（忽略空白差）。 */
    fun mappingActive(report: String, segmentTexts: List<String>): Boolean {
        if (segmentTexts.isEmpty()) return false
        val doc = report.withoutWhitespace()
        if (doc.isEmpty()) return false
        return segmentTexts.joinToString("").withoutWhitespace() == doc
    }

    /**
     * 段号 [segmentIndex]（越界时吸附到有效范围）→ 镜本段落索引：以该段正文中点的累计正文位置
     * 落入的换行段投影。对不上返回 null。
     */
    fun paragraphIndex(segmentIndex: Int, report: String, segmentTexts: List<String>): Int? {
        if (!mappingActive(report, segmentTexts)) return null
        // coerceIn needs a non-empty range, which the mappingActive check above guarantees.
        val target = segmentIndex.coerceIn(segmentTexts.indices)
        var offset = 0
        for (i in 0 until target) offset += segmentTexts[i].withoutWhitespace().length
        // Example: segments "ab", "cdef" and report "ab\ncd\nef". Segment 1 gives center 4, and
        // paragraph running totals are 2, 4, 6, so paragraph 2 is returned.
        val center = offset + segmentTexts[target].withoutWhitespace().length / 2
        var seen = 0
        val paragraphs = report.split('\n')
        for ((i, paragraph) in paragraphs.withIndex()) {
            seen += paragraph.withoutWhitespace().length
            if (center < seen) return i
        }
        return paragraphs.indices.lastOrNull()
    }

    private fun String.withoutWhitespace(): String = filterNot { it.isWhitespace() }
}
