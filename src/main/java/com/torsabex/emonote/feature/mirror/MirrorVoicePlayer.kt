/*
 * Plays one diary's spoken report at a time, either a single full file or a list of segment files
 * that may still be growing, and publishes all playback state through uiState. play fetches the
 * audio state; start builds an ExoPlayer around the PCM tap and begins playback; a grow loop polls
 * fetch and appends new segments. The listener keeps playlist and uiState in step with
 * transitions, end of stream and errors, while a tick loop publishes position and spectrum.
 * Scrubbing expects beginScrub, then scrubToFraction calls, then endScrub.
 */
package com.torsabex.emonote.feature.mirror

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "MirrorVoicePlayer"

/**
 * 镜像报告的语音转述播放器（全局单例，同一时刻只播一篇）。
 *
 * - 有总装件（fullURL）→ [MirrorVoiceMode.FULL]，单文件播放，可拖动；
 * - 只有分段 → [MirrorVoiceMode.SEGMENTS]，按 [MirrorVoicePlaylist] 逐段续播，服务端还在生成时
 *   定时重新 fetch，新段到达后追加，断流则从卡住的段续播；段全部就绪后才可拖动。
 * - 解码后的 PCM 经 [MirrorVoicePcmTap] 旁路成频谱，填进 [MirrorVoiceUiState.spectrum]；
 *   旁路无数据时退回 [MirrorSpectrumAnalyzer]（Visualizer）。
 * - 通话中（[setCallActive]）不播放。
 */
@OptIn(UnstableApi::class)
@Singleton
class MirrorVoicePlayer @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val pcmTap = MirrorVoicePcmTap()
    private val analyzer = MirrorSpectrumAnalyzer()
    /**
     * True only when analyzer.attach succeeded for the current player; the tick loop consults the
     * Visualizer fallback only then.
     */
    private var analyzerAttached = false

    private val _uiState = MutableStateFlow(MirrorVoiceUiState())
    val uiState: StateFlow<MirrorVoiceUiState> = _uiState.asStateFlow()

    private var player: ExoPlayer? = null
    private var playlist: MirrorVoicePlaylist? = null
    /**
     * Kept from play so the grow loop can poll again with the same callback; stop clears it.
     */
    private var fetch: (suspend (Long) -> MirrorAudioState)? = null
    private var loadJob: Job? = null
    private var growJob: Job? = null
    private var tickJob: Job? = null
    private var callActive = false
    /**
     * Captured in beginScrub from the playing state at that moment, so endScrub restores it.
     */
    private var resumeAfterScrub = false
    /**
     * Last clamped scrub target; endScrub seeks to it once more before leaving scrub mode.
     */
    private var scrubFraction = 0f

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Each play/pause flip is timestamped; a start also restarts the tick loop, which
            // exits on its own once playback stops.
            _uiState.update { it.copy(isPlaying = isPlaying, playStateChangedAt = System.currentTimeMillis()) }
            if (isPlaying) startTicking()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val p = player ?: return
            val index = p.currentMediaItemIndex
            // An automatic transition means the previous segment played to its end.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && index > 0) {
                // Index checks keep marks inside the known URL list; a transition to an item
                // outside it leaves the playlist unchanged.
                playlist = playlist?.let { list ->
                    if (index - 1 in list.urls.indices) list.markCompleted(index - 1) else list
                }
            }
            playlist = playlist?.let { list -> if (index in list.urls.indices) list.markPlaying(index) else list }
            _uiState.update { it.copy(currentSegmentIndex = index) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val p = player ?: return
            when (playbackState) {
                Player.STATE_READY -> _uiState.update { it.copy(preparing = false) }
                Player.STATE_ENDED -> {
                    val list = playlist
                    // Only segment mode can be starved; a full file or a finished segment list
                    // goes on to finishPlayback.
                    if (_uiState.value.mode == MirrorVoiceMode.SEGMENTS && list != null) {
                        val last = p.currentMediaItemIndex
                        playlist = if (last in list.urls.indices) list.markCompleted(last) else list
                        // Starved: the server has not delivered the next segment yet; the grow
                        // loop resumes from the stalled segment once it arrives.
                        if (playlist?.isStarved == true) {
                            _uiState.update { it.copy(preparing = true) }
                            return
                        }
                    }
                    finishPlayback()
                }
                else -> Unit
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.w(TAG, "playback error: ${error.errorCodeName}", error)
            // With player null and unavailable set, the next toggle starts a fresh play instead of
            // resuming.
            release()
            _uiState.update { it.copy(isPlaying = false, preparing = false, unavailable = true) }
        }
    }

    /** 点按语音按钮：同一篇在播则暂停、已暂停则续播，否则重新 fetch 并从头播放。 */
    fun toggle(diaryId: Long, fetch: suspend (Long) -> MirrorAudioState) {
        val p = player
        // Only a live player for the same diary that has not failed counts as the same piece;
        // anything else restarts from a new fetch.
        if (p != null && _uiState.value.diaryId == diaryId && !_uiState.value.unavailable) {
            if (p.isPlaying) pause() else resume()
            return
        }
        play(diaryId, fetch)
    }

    /** 拉取 [diaryId] 的音频状态并从头播放。 */
    fun play(diaryId: Long, fetch: suspend (Long) -> MirrorAudioState) {
        // During a call nothing starts, and the current state is left as is.
        if (callActive) return
        stop()
        this.fetch = fetch
        _uiState.value = MirrorVoiceUiState(diaryId = diaryId, preparing = true)
        loadJob = scope.launch {
            // A thrown fetch is treated like a result without audio: the UI shows unavailable.
            val state = runCatching { fetch(diaryId) }.getOrNull()
            if (state == null || !state.hasAudio) {
                _uiState.update { it.copy(preparing = false, unavailable = true) }
                return@launch
            }
            start(diaryId, state)
        }
    }

    private fun start(diaryId: Long, state: MirrorAudioState) {
        // A new ExoPlayer per piece, with the PCM tap handed to the renderers factory; the tap is
        // cleared so no samples from the previous piece reach the spectrum.
        val p = ExoPlayer.Builder(context, MirrorVoiceRenderersFactory(context, pcmTap)).build()
        p.addListener(listener)
        player = p
        pcmTap.reset()
        val full = state.fullURL
        if (full != null) {
            playlist = null
            p.setMediaItem(MediaItem.fromUri(full))
        } else {
            // Only the segments delivered so far are queued; totalSegments, when known, lets
            // progress count ones still to come.
            playlist = MirrorVoicePlaylist.initial(state.segmentURLs, state.totalSegments)
            p.setMediaItems(state.segmentURLs.map(MediaItem::fromUri))
        }
        // Seeking is allowed only once the state reports no further growth.
        _uiState.update {
            it.copy(
                diaryId = diaryId,
                mode = if (full != null) MirrorVoiceMode.FULL else MirrorVoiceMode.SEGMENTS,
                canScrub = !state.stillGrowing,
                segmentTexts = state.segmentTexts,
                unavailable = false,
            )
        }
        p.prepare()
        p.play()
        // The attach result decides whether the tick loop may fall back to the Visualizer.
        analyzerAttached = analyzer.attach(p.audioSessionId)
        if (state.stillGrowing) startGrowing(diaryId)
    }

    /** 分段仍在生成：每 2 s 重新 fetch，吸收新段；断流时从卡住的段续播。 */
    private fun startGrowing(diaryId: Long) {
        growJob?.cancel()
        growJob = scope.launch {
            while (isActive) {
                // Polls every two seconds; a failed fetch skips one round, and a missing fetch,
                // player or playlist ends the loop.
                delay(2_000)
                val f = fetch ?: return@launch
                val state = runCatching { f(diaryId) }.getOrNull() ?: continue
                val p = player ?: return@launch
                val list = playlist ?: return@launch
                // absorb yields the updated playlist, the URLs not yet queued, and an optional
                // index where playback restarts after a stall.
                val result = list.absorb(state.segmentURLs, state.totalSegments)
                playlist = result.playlist
                if (result.newUrls.isNotEmpty()) p.addMediaItems(result.newUrls.map(MediaItem::fromUri))
                // An empty text list from a poll keeps the earlier texts.
                _uiState.update {
                    it.copy(
                        segmentTexts = state.segmentTexts.ifEmpty { it.segmentTexts },
                        canScrub = !state.stillGrowing,
                    )
                }
                result.resumeIndex?.let { index ->
                    p.seekTo(index, 0L)
                    p.play()
                }
                // Polling stops once growth ends, after that last batch is queued.
                if (!state.stillGrowing) return@launch
            }
        }
    }

    private fun startTicking() {
        // Only one tick loop runs at a time.
        if (tickJob?.isActive == true) return
        tickJob = scope.launch {
            while (isActive) {
                val p = player ?: break
                if (!_uiState.value.isScrubbing) publishPosition(p)
                var spectrum = pcmTap.spectrum()
                var sampleRate = pcmTap.sampleRate.toFloat()
                // The PCM tap is silent when the sink bypasses processors; the Visualizer then
                // supplies the spectrum.
                if (spectrum.all { it == 0f } && analyzerAttached && analyzer.sample()) {
                    spectrum = analyzer.getLatest().copyOf()
                    sampleRate = 44_100f
                }
                _uiState.update { it.copy(spectrum = spectrum, spectrumSampleRate = sampleRate) }
                // Stops when paused unless scrubbing, so a scrub on a paused player still gets
                // updates; onIsPlayingChanged restarts it.
                if (!p.isPlaying && !_uiState.value.isScrubbing) break
                // Roughly 30 updates per second.
                delay(33)
            }
        }
    }

    private fun publishPosition(p: ExoPlayer) {
        val progress = currentFraction(p)
        _uiState.update {
            it.copy(
                progress = progress,
                currentTimeText = formatTime(elapsedMs(p)),
                currentSegmentIndex = p.currentMediaItemIndex,
            )
        }
    }

    /** 全程进度 0..1：整文件按时长；分段按「已完成段 + 当前段内进度」除以总段数。 */
    private fun currentFraction(p: ExoPlayer): Float {
        val duration = p.duration
        // Before the item is prepared its duration is unknown, and progress within it counts as 0.
        val within = if (duration > 0 && duration != C.TIME_UNSET) {
            (p.currentPosition.toFloat() / duration).coerceIn(0f, 1f)
        } else 0f
        if (_uiState.value.mode != MirrorVoiceMode.SEGMENTS) return within
        val total = segmentCount()
        if (total <= 0) return 0f
        // Example: 4 segments, halfway through index 1, gives (1 + 0.5) / 4 = 0.375; when
        // totalSegments is known, undelivered segments stay in the denominator.
        return ((p.currentMediaItemIndex + within) / total).coerceIn(0f, 1f)
    }

    private fun elapsedMs(p: ExoPlayer): Long {
        if (_uiState.value.mode != MirrorVoiceMode.SEGMENTS) return p.currentPosition
        val timeline = p.currentTimeline
        var sum = 0L
        val window = androidx.media3.common.Timeline.Window()
        // Sums the durations of earlier windows; windows with unknown duration add nothing, so
        // elapsed time reads low until they are prepared.
        for (i in 0 until minOf(p.currentMediaItemIndex, timeline.windowCount)) {
            val d = timeline.getWindow(i, window).durationMs
            if (d != C.TIME_UNSET) sum += d
        }
        return sum + p.currentPosition
    }

    private fun segmentCount(): Int =
        playlist?.let { it.totalSegments ?: it.urls.size } ?: 1

    fun pause() {
        player?.pause()
    }

    private fun resume() {
        if (callActive) return
        val p = player ?: return
        // Resuming after the end restarts from the first item.
        if (p.playbackState == Player.STATE_ENDED) p.seekTo(0, 0L)
        p.play()
    }

    /** 停止并释放，状态回到初始。 */
    fun stop() {
        loadJob?.cancel()
        release()
        fetch = null
        // Defaults drop the diaryId, so the next toggle plays afresh.
        _uiState.value = MirrorVoiceUiState()
    }

    /** 通话开始时暂停并禁止播放；通话结束后恢复可播。 */
    fun setCallActive(active: Boolean) {
        callActive = active
        // Ending a call only lifts the block; playback does not resume by itself.
        if (active) pause()
    }

    fun beginScrub() {
        val p = player ?: return
        // Refused while segments are still arriving.
        if (!_uiState.value.canScrub) return
        resumeAfterScrub = p.isPlaying
        p.pause()
        scrubFraction = currentFraction(p)
        _uiState.update { it.copy(isScrubbing = true, progress = scrubFraction) }
        startTicking()
    }

    fun scrubToFraction(fraction: Float) {
        val p = player ?: return
        if (!_uiState.value.isScrubbing) return
        scrubFraction = fraction.coerceIn(0f, 1f)
        seekToFraction(p, scrubFraction)
        _uiState.update { it.copy(progress = scrubFraction, currentTimeText = formatTime(elapsedMs(p))) }
    }

    fun endScrub() {
        val p = player ?: return
        if (!_uiState.value.isScrubbing) return
        seekToFraction(p, scrubFraction)
        _uiState.update { it.copy(isScrubbing = false) }
        // A call that started during the scrub keeps the player paused.
        if (resumeAfterScrub && !callActive) p.play()
        resumeAfterScrub = false
    }

    private fun seekToFraction(p: ExoPlayer, fraction: Float) {
        if (_uiState.value.mode == MirrorVoiceMode.SEGMENTS) {
            val total = segmentCount()
            val available = p.mediaItemCount
            if (available == 0) return
            // Example: fraction 0.6 with 5 segments gives scaled 3.0, index 3, offset 0; if only 2
            // items are queued, index clamps to 1 and within clamps to 1, so the seek lands at the
            // end of item 1.
            val scaled = fraction * total
            val index = scaled.toInt().coerceIn(0, available - 1)
            val timeline = p.currentTimeline
            val duration = if (index < timeline.windowCount) {
                timeline.getWindow(index, androidx.media3.common.Timeline.Window()).durationMs
            } else C.TIME_UNSET
            val within = (scaled - index).coerceIn(0f, 1f)
            // A window with unknown duration is entered at its start.
            p.seekTo(index, if (duration != C.TIME_UNSET) (duration * within).toLong() else 0L)
        } else {
            val duration = p.duration
            // With an unknown duration the seek is skipped.
            if (duration > 0 && duration != C.TIME_UNSET) p.seekTo((duration * fraction).toLong())
        }
    }

    /**
     * Ends a finished piece without releasing it: the grow loop stops, the player rewinds to item
     * 0, and the playlist is rebuilt through initial from its URLs and total, so a later resume
     * replays from the start.
     */
    private fun finishPlayback() {
        growJob?.cancel()
        player?.let {
            it.pause()
            it.seekTo(0, 0L)
        }
        playlist = playlist?.let { MirrorVoicePlaylist.initial(it.urls, it.totalSegments) }
        pcmTap.reset()
        analyzer.reset()
        _uiState.update {
            it.copy(
                isPlaying = false,
                preparing = false,
                progress = 0f,
                currentTimeText = formatTime(0L),
                currentSegmentIndex = 0,
                spectrum = FloatArray(128),
            )
        }
    }

    /**
     * Frees the player and both spectrum sources and drops the playlist; uiState is left for the
     * caller to set.
     */
    private fun release() {
        growJob?.cancel()
        tickJob?.cancel()
        player?.let {
            it.removeListener(listener)
            it.release()
        }
        player = null
        playlist = null
        analyzer.release()
        analyzerAttached = false
        pcmTap.reset()
    }

    private fun formatTime(ms: Long): String {
        // Negative positions show as 0:00; for example, 125000 ms is 125 s, shown as 2:05.
        val totalSeconds = (ms.coerceAtLeast(0L) / 1000L)
        return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
    }
}
