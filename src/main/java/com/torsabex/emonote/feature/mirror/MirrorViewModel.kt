/*
 * Runs the mirror screen for one note at a time. It exposes a phase flow that moves between Idle,
 * Generating, Report, Failed and NeedPurchase, and a separate nullable safety-block flow that the
 * host reads and then clears. `enter` and `loadExisting` restore a report from the passed text or
 * the repository cache, resume an in-process poll, or ask the server. `open` saves a draft,
 * submits a use request and then polls through `pollReport`. Poll jobs are kept per note id, so
 * several notes can generate at once, and result handling checks `diaryId` so that mostly the note
 * held there changes the phase. The `init` collectors react to arrival and failure events.
 * `foreground` and `watching` decide whether a result counts as seen or is marked unseen.
 */
package com.torsabex.emonote.feature.mirror

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.MirrorSafetyBlock
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 一次 AI 镜像的域状态机。 */
@HiltViewModel
class MirrorViewModel @Inject constructor(private val repo: DiaryRepository) : ViewModel() {

    /**
     * Single source of the screen state; every transition in this class writes `_phase.value`
     * directly, so the last writer wins.
     */
    private val _phase = MutableStateFlow<MirrorPhase>(MirrorPhase.Idle)
    val phase: StateFlow<MirrorPhase> = _phase.asStateFlow()

    /** 软安全拦截的一次性事件（由宿主消费后 clearSafetyBlock）。 */
    private val _safetyBlock = MutableStateFlow<MirrorSafetyBlock?>(null)
    val safetyBlock: StateFlow<MirrorSafetyBlock?> = _safetyBlock.asStateFlow()
    /**
     * Called by the host once it has shown the block, so the same block is not shown again.
     */
    fun clearSafetyBlock() { _safetyBlock.value = null }
    /** 把一次性消费掉的软安全块放回去。 */
    fun restoreSafetyBlock(block: MirrorSafetyBlock) { _safetyBlock.value = block }
    /** 打开某条已生成镜像的详情时，显式清未看（不经 Report{freshNote} 路径）。 */
    fun clearUnseen(diaryId: Long) = repo.cache.clearUnseenReport(diaryId)

    /**
     * The arguments of the most recent `open` call, kept only so that `onPurchased` can replay the
     * same request.
     */
    private var lastContent: String? = null
    private var lastFolderId: Long? = null
    private var lastTitle: String? = null
    private var lastContentRich: String? = null
    /**
     * The note the screen shows; null means none. `open` may move it from the passed id to the id
     * returned by `draft`.
     */
    private var diaryId: Long? = null
    /** 每篇笔记独立的后台轮询任务，允许多篇并行镜像。 */
    private val pollJobs = mutableMapOf<Long, Job>()
    /**
     * Set by `onForeground`. `isCurrentlyWatched` combines it with `watching` and `diaryId`.
     */
    private var foreground = true

    /**
     * Reset to true by `enter` and `open`. It changes otherwise only through `onWatchingChanged`
     * for the current note.
     */
    private var watching = true

    init {
        // 收到镜像完成事件：用户正看着这篇笔记时清未看，并在未处于生成/报告态时切到报告。
        viewModelScope.launch {
            // Events for other notes, or for a note the user is not looking at, are dropped. The
            // unseen marker then stays set for later display.
            MirrorEvents.arrived.collect { (arrivedDiaryId, report) ->
                val activeId = diaryId
                if (activeId == null || arrivedDiaryId != activeId) return@collect
                if (!isCurrentlyWatched(arrivedDiaryId)) return@collect
                repo.cache.clearUnseenReport(arrivedDiaryId)
                // A Generating phase is left alone because `pollReport` plays its own closing
                // animation, and an open report is not replaced.
                if (_phase.value !is MirrorPhase.Generating &&
                    _phase.value !is MirrorPhase.Report
                ) {
                    _phase.value = MirrorPhase.Report(report, freshNote = true)
                }
            }
        }
        // 收到镜像失败事件：用户正看着且生成态已转入后台等待时，切到失败态。
        viewModelScope.launch {
            MirrorEvents.failed.collect { failedDiaryId ->
                val activeId = diaryId
                if (activeId == null || failedDiaryId != activeId) return@collect
                if (!isCurrentlyWatched(failedDiaryId)) return@collect
                // Only a backgrounded Generating phase is switched here. With the overlay visible,
                // `dismissFailureOrBroadcast` plays the failure in place and does not emit this
                // event.
                val generating = _phase.value as? MirrorPhase.Generating ?: return@collect
                if (generating.backgrounded) {
                    _phase.value = MirrorPhase.Failed("生成失败，请稍后重试")
                }
            }
        }
    }

    /** 前后台切换：回前台时若有未看的已缓存镜像，直接展示为报告并清未看。 */
    fun onForeground(active: Boolean) {
        foreground = active
        if (!active) return
        val id = diaryId ?: return
        // A running generation or a report already on screen must not be overridden by the cached
        // copy.
        if (_phase.value is MirrorPhase.Report || _phase.value is MirrorPhase.Generating) return
        val s = repo.cachedMirrorReport(id) ?: return
        // Only an unseen cached report is shown. A report that was already seen leaves the phase
        // as it is.
        if (id in repo.cache.loadUnseenReports()) {
            repo.cache.clearUnseenReport(id)
            _phase.value = MirrorPhase.Report(s, freshNote = true)
        }
    }

    fun onWatchingChanged(diaryId: Long, active: Boolean) {
        // An id that does not match the current note is ignored, so a screen for an older note
        // cannot change the flag.
        if (this.diaryId != diaryId) return
        watching = active
    }

    /** 载入已有镜像：优先用传入的报告，否则用缓存；都没有则保持当前状态。 */
    fun loadExisting(diaryId: Long, savedReport: String?) {
        this.diaryId = diaryId
        // An empty `savedReport` counts as absent and falls back to the cache.
        val s = savedReport?.takeIf { it.isNotEmpty() } ?: repo.cachedMirrorReport(diaryId)
        // When nothing is found, whatever phase was set before stays, even one left from a
        // previous note.
        if (s != null) {
            _phase.value = MirrorPhase.Report(s)
        }
    }

    /** 打开笔记镜像：
     * - 有已保存/缓存的镜像 → 直接展示；
     * - 本进程内仍在轮询 → 恢复生成态；
     * - 有待送达标记 → 查询一次服务端状态；否则若已使用过镜像 → 从服务端恢复。 */
    fun enter(diaryId: Long?, savedReport: String?, mirrorUsed: Boolean = false) {
        watching = true
        // A null id clears the current note and returns to Idle.
        if (diaryId == null) { this.diaryId = null; _phase.value = MirrorPhase.Idle; return }
        val s = savedReport?.takeIf { it.isNotEmpty() } ?: repo.cachedMirrorReport(diaryId)
        if (s != null) {
            // 已生成：直接展示记录
            this.diaryId = diaryId
            // Unseen is read before it is cleared, so `freshNote` reflects whether the report is
            // new to the user.
            val unseen = diaryId in repo.cache.loadUnseenReports()
            _phase.value = MirrorPhase.Report(s, freshNote = unseen)
            // A report exists, so any pending-delivery marker for this note is dropped.
            repo.removePendingMirror(diaryId)
            if (unseen) repo.cache.clearUnseenReport(diaryId)
        } else {
            // A finished or cancelled job reports `isActive` false, so a stale map entry counts as
            // not running.
            val running = pollJobs[diaryId]?.isActive == true
            if (running) {
                // 本次进程内接着看；回到原页后继续等待同一次结果。
                this.diaryId = diaryId
                // The cached start is in seconds and is multiplied into milliseconds, so 1_000
                // becomes 1_000_000. Without a cached start, the current time is used.
                _phase.value = MirrorPhase.Generating(
                    repo.cache.mirrorStart(diaryId)?.times(1000L) ?: System.currentTimeMillis(),
                    resumed = true,
                )
            } else {
                this.diaryId = diaryId
                // 没有内存任务时，已提交未送达的先恢复。
                _phase.value = MirrorPhase.Idle
                // A pending marker takes priority over `mirrorUsed`. The server status is checked
                // once before any restore.
                if (diaryId in repo.pendingMirrors()) {
                    checkPendingStatus(diaryId)
                } else if (mirrorUsed) {
                    fetchExistingReport(diaryId)
                }
            }
        }
    }

    /**
     * 本地无报告但已使用过镜像时，从服务端镜像端点恢复。
     */
    private fun fetchExistingReport(noteId: Long) {
        // Stored in `pollJobs` so that `enter` sees the job as running and `open` can cancel it.
        pollJobs[noteId] = viewModelScope.launch {
            // Exceptions become null through `runCatching` and fall into the else branch, which
            // leaves the phase Idle.
            val dto = runCatching { repo.mirrorReport(noteId) }.getOrNull()
            val report = dto?.report
            when {
                dto?.status == "succeeded" && !report.isNullOrEmpty() -> {
                    // 写入缓存，当前笔记则以 freshNote=true 展示。
                    repo.saveMirrorReport(report, noteId)
                    repo.removePendingMirror(noteId)
                    if (diaryId == noteId) {
                        _phase.value = MirrorPhase.Report(report, freshNote = true)
                    }
                    android.util.Log.d("MirrorVM", "📡 fetchExistingReport 成功 diaryId=$noteId reportLen=${report.length}")
                }
                // Processing re-marks the note as pending and records a start time only if none
                // exists, then polls inside this same job.
                dto?.status == "processing" -> {
                    repo.addPendingMirror(noteId)
                    repo.cache.setMirrorStartIfAbsent(noteId)
                    if (diaryId == noteId) {
                        _phase.value = MirrorPhase.Generating(
                            repo.cache.mirrorStart(noteId)?.times(1000L) ?: System.currentTimeMillis(),
                            resumed = true,
                        )
                    }
                    // `pollReport` suspends inside this coroutine, so the `pollJobs` entry stays
                    // active until polling ends.
                    pollReport(noteId)
                }
                else -> {
                    // dto == null 或 status 非 succeeded/processing：服务端也没有可恢复的报告，保持 Idle。
                    android.util.Log.d("MirrorVM", "📡 fetchExistingReport 无可恢复报告 " +
                        "diaryId=$noteId status=${dto?.status}")
                }
            }
        }
    }

    /**
     * 检查后端镜像端点恢复未送达的镜像。
     * 后端已有 report → 入缓存并发布到达事件；正在处理 → 继续轮询。
     */
    private fun checkPendingStatus(noteId: Long) {
        // Same job bookkeeping as `fetchExistingReport`, so `enter` and `open` treat this check as
        // a running job.
        pollJobs[noteId] = viewModelScope.launch {
            val dto = runCatching { repo.mirrorReport(noteId) }.getOrNull()
            val report = dto?.report
            when {
                dto?.status == "succeeded" && !report.isNullOrEmpty() -> {
                    repo.saveMirrorReport(report, noteId)
                    repo.removePendingMirror(noteId)
                    // Unseen is cleared first, and the publisher is told `unseen = false`. It
                    // receives callbacks for marking unseen and for emitting the arrival event.
                    repo.cache.clearUnseenReport(noteId)
                    MirrorReportArrivalPublisher.publish(
                        unseen = false,
                        markUnseen = { repo.cache.markUnseenReport(noteId) },
                        emitArrived = { MirrorEvents.emitArrived(noteId, report) },
                    )
                    // The current note is switched to the report even when the user is not
                    // watching, unlike the `init` collector.
                    if (diaryId == noteId) {
                        _phase.value = MirrorPhase.Report(report, freshNote = true)
                    }
                }
                // The note is already pending here, so only the phase and the poll follow, without
                // re-marking it.
                dto?.status == "processing" -> {
                    if (diaryId == noteId) _phase.value = MirrorPhase.Generating(
                        repo.cache.mirrorStart(noteId)?.times(1000L) ?: System.currentTimeMillis(),
                        resumed = true,
                    )
                    pollReport(noteId)
                }
                else -> {
                    // 其余情况（无结果 / error / failed / 未知）：清除待送达标记。
                    repo.removePendingMirror(noteId)
                }
            }
        }
    }

    /** 生成/重新生成镜像：清空旧结果，显示全屏生成态，并在服务端完成后展示记录。 */
    fun open(
        diaryId: Long,
        content: String,
        folderId: Long? = null,
        title: String? = null,
        contentRich: String? = null,
        privacyAcknowledged: Boolean = false,
    ) {
        this.diaryId = diaryId
        watching = true
        lastContent = content
        lastFolderId = folderId
        lastTitle = title
        lastContentRich = contentRich
        // Any earlier job for this note is cancelled and replaced, so each note has at most one
        // job in the map.
        pollJobs[diaryId]?.cancel()
        pollJobs[diaryId] = viewModelScope.launch {
            // A new generation starts timing from now; the `resumed` flag is added only on the
            // pending path below.
            _phase.value = MirrorPhase.Generating(System.currentTimeMillis())

            // The note is already submitted, so no second draft or use request is sent. The code
            // only waits for the existing one.
            if (diaryId in repo.pendingMirrors()) {
                (_phase.value as? MirrorPhase.Generating)?.let {
                    // 已有待送达标记：按恢复的请求继续等待。
                    _phase.value = it.copy(resumed = true)
                }
                repo.cache.recordMirrorFolder(diaryId, folderId)
                pollReport(diaryId)
                return@launch
            }

            // ① 草稿式保存整篇现状（AI 生成依赖最新正文）
            val shouldTrackSubmission = diaryId > 0
            if (shouldTrackSubmission) {
                repo.addPendingMirror(diaryId)
                repo.cache.recordMirrorFolder(diaryId, folderId)
                repo.cache.setMirrorStartIfAbsent(diaryId)
            }
            // The new version is one above the larger cached version. For example, detail 4 and
            // companion 6 give 7, and both missing give 1.
            val detailVersion = repo.cache.loadDiaryDetail(diaryId)?.contentVersion ?: 0L
            val companionVersion = repo.cache.loadCompanion(diaryId)?.storedContentVersion ?: 0L
            // A failed draft yields null, so `savedDiaryId` falls back to the passed id.
            val saved = runCatching {
                repo.draft(
                    content = content,
                    diaryId = diaryId,
                    folderId = folderId,
                    title = title,
                    contentRich = contentRich,
                    contentVersion = maxOf(detailVersion, companionVersion) + 1L,
                )
            }.getOrNull()?.also { repo.cache.saveCompanion(it, it.diaryId ?: diaryId) }
            val savedDiaryId = saved?.diaryId ?: diaryId
            // A non-positive id here means no usable note exists, so tracking is rolled back and
            // the generation fails.
            if (savedDiaryId <= 0) {
                if (shouldTrackSubmission) {
                    repo.removePendingMirror(diaryId)
                    repo.cache.clearMirrorStart(diaryId)
                }
                dismissFailureOrBroadcast(diaryId, "生成失败，请稍后重试")
                return@launch
            }
            // 新笔记在 draft 创建后才拿到真 id，改用真 id 记录待送达。
            if (!shouldTrackSubmission || savedDiaryId != diaryId) {
                repo.addPendingMirror(savedDiaryId)
                repo.cache.recordMirrorFolder(savedDiaryId, folderId)
                repo.cache.setMirrorStartIfAbsent(savedDiaryId)
                // `diaryId` moves to the new id only if the screen still shows the original id.
                if (this@MirrorViewModel.diaryId == diaryId) this@MirrorViewModel.diaryId = savedDiaryId
            }

            // ② 提交一次性生成意图。Accepted 才扣减本地额度；Accepted/Unknown 开始轮询。
            // The decrement belongs to the total known before the use: its ticket, taken now, loses
            // to a quota fetch that has since stored the new total, and then that total is posted.
            val quotaTicket = repo.cache.quotaTicket()
            when (val r = repo.useMirror(savedDiaryId, privacyAcknowledged)) {
                DiaryRepository.UseMirrorResult.Accepted -> {
                    MirrorEvents.emitPending(savedDiaryId)
                    // One use is taken off the known total, with a floor of zero. A total of 3
                    // gives 2, 0 stays 0, and an unknown total gives 0.
                    val remaining = maxOf(0, (repo.cache.loadQuotaTotal() ?: 1) - 1)
                    // When the save loses to a newer ticket, the stored total is posted instead.
                    // If that total is null, nothing is posted.
                    val total = if (repo.cache.saveQuotaTotal(remaining, quotaTicket)) remaining else repo.cache.loadQuotaTotal()
                    if (total != null) DataEventBus.post(
                        arrayOf(DataDomain.MIRROR_QUOTA),
                        DataEventOrigin.LOCAL,
                        mapOf("total" to total, "delta" to -1),
                    )
                }
                DiaryRepository.UseMirrorResult.Rejected -> {
                    repo.removePendingMirror(savedDiaryId)
                    repo.cache.clearMirrorStart(savedDiaryId)
                    // For a note that is no longer shown, only the failure event goes out, and the
                    // phase is left alone.
                    if (this@MirrorViewModel.diaryId != savedDiaryId) { MirrorEvents.emitFailed(savedDiaryId); return@launch }
                    dismissFailureOrBroadcast(savedDiaryId, "生成失败，请稍后重试")
                    return@launch
                }
                // Unknown changes no quota but still falls through to polling.
                DiaryRepository.UseMirrorResult.Unknown -> {
                    MirrorEvents.emitPending(savedDiaryId)
                }
                // 软安全拦截：收起生成态 + 发一次性事件给宿主提示，不消耗 quota、不轮询。
                is DiaryRepository.UseMirrorResult.Blocked -> {
                    repo.removePendingMirror(savedDiaryId)
                    repo.cache.clearMirrorStart(savedDiaryId)
                    if (this@MirrorViewModel.diaryId != savedDiaryId) return@launch
                    // When the overlay is up, it first plays a 300 ms failing animation before it
                    // closes.
                    val generating = _phase.value as? MirrorPhase.Generating
                    if (generating != null) {
                        _phase.value = generating.copy(failing = true)
                        delay(300)
                    }
                    // After the delay, Idle and the block are set only if this note is still shown
                    // and still generating. Without an earlier Generating phase they are set at
                    // once.
                    if ((this@MirrorViewModel.diaryId == savedDiaryId && _phase.value is MirrorPhase.Generating) ||
                        generating == null
                    ) {
                        _phase.value = MirrorPhase.Idle
                        _safetyBlock.value = r.block
                    }
                    return@launch
                }
            }

            // Reached only after Accepted or Unknown. The other results return above.
            pollReport(savedDiaryId)
        }
    }

    // 用户是否正看着这篇笔记：是当前笔记、App 在前台且仍在镜像页。
    private fun isCurrentlyWatched(noteId: Long): Boolean =
        diaryId == noteId && foreground && watching

    /** 处于生成态、用户正看着且未转入后台等待。 */
    private fun isGenerationOverlayWatched(noteId: Long): Boolean {
        // A backgrounded generation counts as not watched, so its results go through events
        // instead of the overlay.
        val generating = _phase.value as? MirrorPhase.Generating ?: return false
        return isCurrentlyWatched(noteId) && !generating.backgrounded
    }

    /**
     * 点“留在当前页”：继续等待同一次 processing，完成后不主动弹结果。
     */
    fun onGenerationBackgrounded(diaryId: Long) {
        // Requests for a note other than the current one are ignored.
        if (this.diaryId != diaryId) return
        (_phase.value as? MirrorPhase.Generating)?.let {
            _phase.value = it.copy(backgrounded = true)
        }
    }

    /** 重新显示全屏生成过场。 */
    fun onGenerationOverlayShown(diaryId: Long) {
        // Clears `backgrounded`, so later results and failures again finish inside the overlay.
        if (this.diaryId != diaryId) return
        (_phase.value as? MirrorPhase.Generating)?.let {
            _phase.value = it.copy(backgrounded = false)
        }
    }

    /**
     * 失败结束：用户正看着生成过场则原地播放失败收尾；否则广播失败事件。
     */
    private suspend fun dismissFailureOrBroadcast(noteId: Long, message: String) {
        val g = _phase.value as? MirrorPhase.Generating
        // When the overlay is not being watched, the failure is only broadcast. The `init`
        // collector turns it into Failed for a backgrounded, watched current note.
        if (g == null || !isGenerationOverlayWatched(noteId)) { MirrorEvents.emitFailed(noteId); return }
        _phase.value = g.copy(failing = true)
        // Watched is checked again after the delay, because the user may have left during the
        // failing animation.
        delay(300)
        if (isGenerationOverlayWatched(noteId)) {
            // 恢复的请求失败时回到 Idle，新请求失败则展示失败信息。
            _phase.value = if (g.resumed) MirrorPhase.Idle else MirrorPhase.Failed(message)
        }
    }

    /** 轮询镜像结果，最长等待 20 分钟；超时或失败经 dismissFailureOrBroadcast 收尾。 */
    private suspend fun pollReport(noteId: Long) {
        // The deadline is 20 × 60_000 = 1_200_000 ms from the first call.
        val deadline = System.currentTimeMillis() + 20 * 60_000
        // On null or error results the wait doubles up to 60 s: 6, 12, 24, 48, then 60 s. The
        // sixth failure in a row ends the wait.
        var waitMs = 3_000L
        var consecutiveNetFails = 0
        while (true) {
            if (System.currentTimeMillis() >= deadline) {
                dismissFailureOrBroadcast(noteId, "生成超时，稍后可在日记里查看")
                return
            }
            val dto = runCatching { repo.mirrorReport(noteId) }.getOrNull()
            when {
                dto?.status == "succeeded" && !dto.report.isNullOrEmpty() -> {
                    val report = dto.report
                    repo.saveMirrorReport(report, noteId)
                    // Saving and clearing happen before any delay, so they persist even if the job
                    // is cancelled during the animation.
                    repo.removePendingMirror(noteId); repo.cache.clearMirrorStart(noteId)
                    val watched = isGenerationOverlayWatched(noteId)
                    if (watched) {
                        (_phase.value as MirrorPhase.Generating).let { _phase.value = it.copy(finishing = true) }
                        delay(700)
                        if (isGenerationOverlayWatched(noteId)) {
                            (_phase.value as MirrorPhase.Generating).let { _phase.value = it.copy(failing = true) }
                            delay(300)
                        }
                        if (isGenerationOverlayWatched(noteId)) {
                            _phase.value = MirrorPhase.Report(report, freshNote = true)
                        } else if (diaryId == noteId && _phase.value is MirrorPhase.Generating) {
                            _phase.value = MirrorPhase.Idle
                        }
                    } else if (diaryId == noteId && _phase.value is MirrorPhase.Generating) {
                        _phase.value = MirrorPhase.Idle
                    }
                    // 未被用户直接看到时才持久化未看标记。
                    val stillWatching = isCurrentlyWatched(noteId)
                    MirrorReportArrivalPublisher.publish(
                        unseen = !stillWatching,
                        markUnseen = { repo.cache.markUnseenReport(noteId) },
                        emitArrived = { MirrorEvents.emitArrived(noteId, report) },
                    )
                    return
                }
                dto?.status == "failed" -> {
                    repo.removePendingMirror(noteId); repo.cache.clearMirrorStart(noteId)
                    dismissFailureOrBroadcast(
                        noteId, "生成失败，请稍后重试",
                    )
                    return
                }
                // A thrown request also lands here, because `runCatching` turns it into null.
                dto == null || dto.status == "error" -> {
                    // 无结果或 error：连续 6 次则结束等待，否则指数退避
                    consecutiveNetFails += 1
                    if (consecutiveNetFails >= 6) {
                        repo.removePendingMirror(noteId)
                        dismissFailureOrBroadcast(
                            noteId, "生成失败，请稍后重试",
                        )
                        return
                    }
                    // The wait doubles from its current value but never goes above 60_000 ms.
                    waitMs = minOf(60_000L, waitMs * 2)
                }
                else -> {
                    // Any other status, such as processing, counts as progress and resets the
                    // failure count and the backoff.
                    consecutiveNetFails = 0
                    waitMs = 3_000L  // 重置退避
                }
            }
            delay(waitMs)
        }
    }

    /** 购买成功后自动接着生成。 */
    fun onPurchased() {
        // Nothing happens without a current note and remembered content. The replayed call uses
        // the default `privacyAcknowledged` of false.
        val id = diaryId ?: return
        val c = lastContent ?: return
        open(id, c, lastFolderId, lastTitle, lastContentRich)
    }

    /**
     * Clears only the phase; the poll jobs and the safety block stay as they are.
     */
    fun reset() { _phase.value = MirrorPhase.Idle }
    fun showPurchase() { _phase.value = MirrorPhase.NeedPurchase }
}
