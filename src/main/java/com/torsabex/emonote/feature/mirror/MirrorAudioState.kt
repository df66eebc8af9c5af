package com.torsabex.emonote.feature.mirror

import com.torsabex.emonote.feature.diary.data.MirrorReportDTO

// ── 音频状态：一份 report 的 audioURLs/audioEnvelopes/audioTexts 各自独立可选 ─
//
// 一份 report 的 audioURLs 可能和它的 audioEnvelopes / audioTexts 不一致长度；
// 把状态集中到纯函数里。
//
// 两件事：
// 1. 有没有可解码的播放源——[hasAudio] 决定该不该显示播放控件。
// 2. 是不是还在生成——[stillGrowing] 决定"生成中"标签显不显示。

/**
 * 镜像报告音频的展示状态——从一份 [MirrorReportDTO] 推出"能不能播、还在不在长、文字片段"。
 */
data class MirrorAudioState(
    val totalSegments: Int?,
    val segmentURLs: List<String>,
    val fullURL: String?,
    /**
     * 每段的归一化响度包络。可选——服务端不给就 `emptyList()`。
     */
    val envelopes: List<List<Double>> = emptyList(),
    /**
     * 服务端切好的段文字。可选——服务端不给就 `emptyList()`。
     */
    val segmentTexts: List<String> = emptyList(),
) {
    /** 有没有一个能解码的播放源（总装件 / 某个分段文件就绪）——决定该不该展示播放控件。 */
    val hasAudio: Boolean get() = fullURL != null || segmentURLs.isNotEmpty()

    /**
     * 还在生成中——服务端还没返齐全部音频分段。有总装件就一定齐了，不算。
     * 没排定总数时退回"已有分段就算在长"。
     */
    val stillGrowing: Boolean get() {
        // A full file means every segment is done, whatever the segment count says.
        if (fullURL != null) return false
        val total = totalSegments
        // With no known total, any segment at all counts as still growing, so an empty list reads
        // as not generating.
        return if (total != null) segmentURLs.size < total else segmentURLs.isNotEmpty()
    }

    companion object {
        /** 从一份 [MirrorReportDTO] 取出全部音频状态（服务端还没给音频侧料时给空 list）。 */
        fun from(report: MirrorReportDTO): MirrorAudioState = MirrorAudioState(
            totalSegments = report.audioTotal,
            segmentURLs = report.audioUrls ?: emptyList(),
            fullURL = report.audioFullUrl,
            envelopes = report.audioEnvelopes ?: emptyList(),
            segmentTexts = report.audioTexts ?: emptyList(),
        )
    }
}
