/*
 * Decides whether to auto-scroll to the paragraph of the segment now playing. The last segment
 * evaluated is remembered, so each segment gets one chance to scroll, and reset clears that
 * memory.
 */
package com.torsabex.emonote.feature.mirror

class MirrorVoiceFollowPolicy(
    private val followAnchorFraction: Float = 0.35f,
) {
    private var lastFollowedSegment: Int? = null

    /**
     * 每个新片段只跟随一次：段落顶部位于锚点线以下时返回要滚动到的段落下标，否则返回 null。
     */
    fun target(
        segmentIndex: Int,
        paragraphIndex: Int,
        revealComplete: Boolean,
        isActivePlayback: Boolean,
        paragraphTopInViewport: Float?,
        viewportHeight: Float,
    ): Int? {
        if (!revealComplete || !isActivePlayback) return null
        if (paragraphTopInViewport == null || viewportHeight <= 0f) return null
        if (lastFollowedSegment != null && segmentIndex == lastFollowedSegment) return null
        // The segment is recorded before the anchor check, so if its paragraph is already above
        // the anchor, it is not checked again.
        lastFollowedSegment = segmentIndex
        // Example: with a height of 1000, the anchor is at 350, so a top of 400 scrolls and a top
        // of 300 does not.
        if (paragraphTopInViewport <= viewportHeight * followAnchorFraction) return null
        return paragraphIndex
    }

    fun reset() {
        lastFollowedSegment = null
    }
}
