/*
 * Holds voice playback state as one immutable value; its defaults describe an idle state with no
 * diary, mode NONE, zero progress and a 128-value spectrum at 44100.
 */
package com.torsabex.emonote.feature.mirror

/**
 * Because spectrum is a FloatArray, the generated equals and hashCode compare it by reference, not
 * by its contents.
 */
data class MirrorVoiceUiState(
    val diaryId: Long? = null,
    val mode: MirrorVoiceMode = MirrorVoiceMode.NONE,
    val isPlaying: Boolean = false,
    val isScrubbing: Boolean = false,
    val preparing: Boolean = false,
    val unavailable: Boolean = false,
    val canScrub: Boolean = false,
    val progress: Float = 0f,
    val currentTimeText: String = "0:00",
    val currentSegmentIndex: Int = 0,
    val segmentTexts: List<String> = emptyList(),
    val spectrum: FloatArray = FloatArray(128),
    val spectrumSampleRate: Float = 44100f,
    val playStateChangedAt: Long = 0L
)
