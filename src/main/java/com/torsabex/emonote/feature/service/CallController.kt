/*
 * Runs one app-wide call flow: it registers or restores a service session through CsRepository,
 * subscribes the websocket client to that session, fetches an RTC token and connects RtcClient,
 * and publishes everything through a single CallState StateFlow. Writes go through update or tick,
 * which recompute flowState from phase, sessionId, preparingSession and the reserve fields, so
 * screens should read flowState rather than phase. A one-second tick job counts down the reserve,
 * reconnect, buffer and remaining timers, and server snapshots in applyService and applyCall
 * correct them. The session id and advisor snapshot live in SharedPreferences so
 * restoreActiveSessionIfAny can rebuild after a process restart. end only moves to the review
 * state, while finish clears all local context.
 */
package com.torsabex.emonote.feature.service

import android.content.Context
import androidx.compose.ui.geometry.Offset
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.feature.common.BGMPlayer
import com.torsabex.emonote.feature.mirror.MirrorVoicePlayer
import com.torsabex.emonote.feature.service.data.AdvisorVO
import com.torsabex.emonote.feature.service.data.CallSessionVO
import com.torsabex.emonote.feature.service.data.CsRepository
import com.torsabex.emonote.feature.service.data.CsWsEvent
import com.torsabex.emonote.feature.service.data.CustomerWsClient
import com.torsabex.emonote.feature.service.data.ReviewSubmitBody
import com.torsabex.emonote.feature.service.data.ServiceStatusVO
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.track.Track
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 全局通话中控：单例——发起通话 / 结束 / 评价 / 续时，
 * 服务窗口状态机 + RTC 单例 + 会话级悬浮球。
 */
@Singleton
class CallController @Inject constructor(
    private val cs: CsRepository,
    private val ws: CustomerWsClient,
    private val rtc: RtcClient,
    internal val bgm: BGMPlayer,
    private val mirrorVoice: MirrorVoicePlayer,
    private val advisorStore: AdvisorStore,
    @ApplicationContext private val appContext: Context,
) : RtcListener {

    /**
     * No dispatcher is given, so launched coroutines run on Dispatchers.Default; SupervisorJob
     * keeps one failed child (a status call, a purchase) from cancelling the WS collector or the
     * tick loop.
     */
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Internal and writable; any write that bypasses update must set flowState itself, as the
     * advisor setter and tick do, or flowState goes stale.
     */
    internal val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state.asStateFlow()

    // ── 会话持久化（进程重启恢复）
    private val prefs = appContext.getSharedPreferences("emonote.call", Context.MODE_PRIVATE)
    /**
     * Every sessionId write is mirrored to prefs; null removes the key, so
     * restoreActiveSessionIfAny reads the -1 default and returns early.
     */
    private fun setSessionId(value: Long?) {
        sessionId = value
        if (value != null) prefs.edit().putLong(KEY_SESSION_ID, value).apply()
        else prefs.edit().remove(KEY_SESSION_ID).apply()
    }

    // 悬浮球拖拽位置
    var ballOffset: Offset = Offset(150f, -260f)
        private set

    fun updateBallOffset(offset: Offset) {
        ballOffset = offset
    }

    // 调用方写入：目标 AI / 关联日记 id（openSession 用）
    var preferredAdvisorId: Long? = null
        set(value) {
            // Assigning the same id keeps the registered session. Only a real change (5→7, or
            // 5→null) while phase is NONE drops the session. The state then falls to NONE, or to
            // WAITING if preparingSession is set.
            val changed = field != value
            field = value
            // 切换目标 AI：若当前无活跃通话阶段，丢弃旧会话
            if (changed && _state.value.phase == CallPhase.NONE) {
                setSessionId(null)
                _state.value = _state.value.copy(advisorReady = false).let { it.copy(flowState = computeFlowState(it)) }
            }
        }
    /**
     * Read by ensureSession to choose the "single" order mode; cleared only by finish.
     */
    var openDiaryId: Long? = null

    // openSession 进入即占位防重入的状态标记；computeFlowState 据此在
    // sessionId 仍 null 的预准备阶段输出 WAITING
    private var preparingSession = false

    // 会话凭据（进程内）
    private var callId: Long? = null
    /**
     * The session the websocket is currently subscribed to; connectWsIfNeeded compares against it
     * so repeated calls for one session do not reconnect.
     */
    private var wsSid: Long? = null
    /**
     * Fallback for currentAdvisor when the live advisor list has no match; rebuilt from prefs on
     * restore.
     */
    private var cachedAdvisor: AdvisorVO? = null
    /**
     * Decides whether tick counts pausedRemaining down while PAUSED. Set by the paused snapshot,
     * by a superseded call and by reconnect timeout. Cleared by in_service and by the buffer
     * reaching zero.
     */
    private var bufferActive: Boolean = false
    /**
     * Seconds granted to a reconnect attempt; replaced by a positive reconnectWindowSeconds from
     * the token and copied into reconnectRemaining by onReconnecting.
     */
    private var reconnectWindow: Int = 60

    // sessionId 标识服务窗口，与"是否处于通话阶段"正交：
    // - 不为 null + phase=NONE：窗口已开，等待发起呼叫
    // - 不为 null + phase 非 NONE：通话流程中
    // - 为 null：未开窗口
    private var sessionId: Long? = null

    /**
     * startTick cancels this before launching, so at most one ticking loop exists.
     */
    private var tickJob: Job? = null
    // 续时请求进行中（防重复发起）
    internal var extendPurchasing = false
    /**
     * Latch that lets onRtcAudioReady publish rtcAudioReady once per connection; connectRtc clears
     * it.
     */
    internal var rtcAudioReadyFired = false

    /**
     * Restore runs synchronously in the constructor: it reads prefs, may set the session id and
     * subscribe the websocket, and then reconciles with the server in the background.
     */
    init {
        rtc.listener = this
        // 全局 WS 监听（先于 restore）
        scope.launch {
            ws.events.collect(CsWsEventCollector(this@CallController))
        }
        // 进程重启后恢复本地记录的活跃会话并对账
        restoreActiveSessionIfAny()
    }

    val flowState: FlowState
        get() = _state.value.flowState

    /**
     * 当前是否处于"通话类"阶段：READY / CONNECTING / IN_CALL / PAUSED。
     */
    val isCallPhase: Boolean
        get() = when (flowState) {
            FlowState.READY, FlowState.CONNECTING, FlowState.IN_CALL, FlowState.PAUSED -> true
            else -> false
        }

    /** 是否存在未结束的服务窗口（不必正在通话）。 */
    val hasServiceWindow: Boolean
        get() = flowState != FlowState.NONE

    // ── flow 状态机 ──────
    // 派生规则：若 phase=ENDED → ENDED；若 phase=CONNECTING → CONNECTING；
    // 若 phase=IN_CALL → IN_CALL；若 phase=PAUSED → PAUSED；
    // phase=NONE 时：若 sessionId 未登记 → WAITING（预准备中）/ NONE（空闲）；
    // 若 卡片已超时或 (remaining<=0 且 !advisorReady) → UNREACHED；
    // 若 advisorReady=true → READY；其余（remaining>0）→ WAITING。
    internal fun computeFlowState(st: CallState): FlowState = when (st.phase) {
        CallPhase.ENDED -> FlowState.ENDED
        CallPhase.CONNECTING -> FlowState.CONNECTING
        CallPhase.IN_CALL -> FlowState.IN_CALL
        CallPhase.PAUSED -> FlowState.PAUSED
        CallPhase.NONE -> when {
            // Example: phase NONE, sessionId 42, reserveExpired false, reserveRemaining 30,
            // advisorReady false gives WAITING. With reserveRemaining 0 it gives UNREACHED, and
            // with advisorReady true it gives READY. reserveExpired is checked first, so an
            // expired card stays UNREACHED even after the advisor becomes ready.
            sessionId == null -> if (preparingSession) FlowState.WAITING else FlowState.NONE
            st.reserveExpired -> FlowState.UNREACHED
            st.reserveRemaining > 0 -> if (st.advisorReady) FlowState.READY else FlowState.WAITING
            st.advisorReady -> FlowState.READY
            else -> FlowState.UNREACHED
        }
    }

    /** 统一置位：应用变更后重算 flowState 再发布。 */
    private fun update(block: (CallState) -> CallState) {
        // Reads the latest value and applies the block before publishing. computeFlowState also
        // reads sessionId and preparingSession, which are outside CallState, so a change to those
        // needs an update call to republish.
        val next = block(_state.value)
        _state.value = next.copy(flowState = computeFlowState(next))
    }

    // ── 服务生命周期 ──
    /**
     * 打开通话面板：未登记会话时创建/恢复会话并登记，但不发起 RTC 呼叫；
     * 呼叫由用户点"发起通话"触发。
     */
    fun openSession() {
        // 防重入：预准备中只展开面板
        if (preparingSession) {
            update { it.copy(minimized = false) }
            return
        }
        // Set before the launch, so a second tap arriving before ensureSession runs takes the
        // early return instead of registering again.
        preparingSession = true
        update { it.copy(minimized = false) }
        scope.launch {
            try {
                ensureSession()
            } finally {
                // The finally runs on success, failure or cancellation. Since preparingSession is
                // not part of CallState, update { it } is needed to move flowState off WAITING: to
                // NONE if no session was registered, or to the derived waiting/ready state if one
                // was.
                preparingSession = false
                update { it }
            }
        }
    }

    /**
     * 首次进入 / 评价后返回：清空本地 session 与接待状态，
     * 让后续 openSession 走 sessionId==null 分支重新登记会话。
     */
    fun resetForNewEntry() {
        // Phase is left untouched; clearing the id also removes the persisted key.
        setSessionId(null)
        update { it.copy(advisorReady = false, elapsed = 0) }
    }

    // 防 openSession 重入：并发的第二次 ensureSession 在 lock 后再看一次 sessionId，
    // 能命中第一次写入的值，避免双登会话。
    private val ensureSessionMutex = Mutex()

    /**
     * 仅登记或恢复会话（不发起 RTC 通话）。返回 sessionId；失败返回 null。
     */
    private suspend fun ensureSession(): Long? = ensureSessionMutex.withLock {
        // A concurrent caller that waited on the mutex returns the id the first caller stored,
        // without calling the backend again.
        sessionId?.let { return@withLock it }

        // 关联日记时按 "single" 打开会话
        val orderMode = if (openDiaryId != null) "single" else null
        val session = runCatching { cs.openSession(preferredAdvisorId, openDiaryId, orderMode) }.getOrNull()
            ?: run {
                // Any thrown exception becomes this user-facing error and a null result; callers
                // such as initiateCall treat null as failure.
                update { it.copy(sessionError = "服务连接失败，请检查网络后重试") }
                return@withLock null
            }
        update { it.copy(sessionError = null) }
        // The id is stored before the status fetch, because applyService and computeFlowState use
        // sessionId to decide whether the session's timers and waiting states apply.
        setSessionId(session.id)
        connectWsIfNeeded(session.id)

        // A failed status fetch is tolerated: the session stays registered and the tick still
        // starts, just without server-calibrated timers.
        val status = runCatching { cs.serviceStatus(session.id) }.getOrNull()
        if (status != null) applyService(status)

        // 启动 tick：驱动 reserveRemaining 计时
        startTick()

        session.id
    }

    /** 切换 WS 订阅：旧 sid 断开、新 sid 接入。 */
    private fun connectWsIfNeeded(sid: Long) {
        if (wsSid == sid) return
        // Only an earlier, different subscription is dropped; the first connect has nothing to
        // disconnect.
        if (wsSid != null) ws.disconnect()
        wsSid = sid
        ws.connect(sid)
    }

    /** 缓存顾问展示名/头像，并写入 prefs 供进程重启恢复。 */
    fun setAdvisorSnapshot(name: String?, avatarUrl: String?) {
        // If both values are null nothing changes, and the earlier snapshot and prefs stay. The id
        // is stored as -1 when no advisor is preferred, and restore ignores ids of 0 or less.
        if (name != null || avatarUrl != null) {
            cachedAdvisor = AdvisorVO(
                advisorId = preferredAdvisorId ?: -1L,
                displayName = name,
                avatarUrl = avatarUrl,
            )
            prefs.edit()
                .putString(KEY_ADVISOR_NAME, name)
                .putString(KEY_ADVISOR_AVATAR, avatarUrl)
                .putLong(KEY_ADVISOR_ID, preferredAdvisorId ?: -1L)
                .apply()
        }
    }

    /** 列表命中则优先实时数据，否则降级 snapshot。 */
    fun currentAdvisor(): AdvisorVO? {
        val pid = preferredAdvisorId
        if (pid != null) {
            // A live list entry wins even when a snapshot exists; the snapshot is used when no id
            // is set or the list lacks that id.
            advisorStore.advisors.firstOrNull { it.advisorId == pid }?.let { return it }
        }
        return cachedAdvisor
    }

    // ── 调用方操作：
    // start()/resume() —— 发起或重发起呼叫；
    // openSession()    —— 开启会话窗口，不发起呼叫；
    // hangup()         —— 结束本次呼叫。
    fun start() {
        // 发起通话：停背景音乐、暂停镜像语音
        bgm.stop()
        bgm.setCallActive(true)
        mirrorVoice.pause()
        mirrorVoice.setCallActive(true)
        // The phase becomes CONNECTING before any network call, so the UI shows connecting at
        // once; initiateCall returns it to NONE if the session or call setup fails.
        update { it.copy(phase = CallPhase.CONNECTING, minimized = false, muted = false, speaker = false, showExtendSheet = false) }
        startTick()
        scope.launch { initiateCall() }
    }

    /**
     * Resuming after a pause reuses the same setup; initiateCall picks up the backend's existing
     * call when there is one.
     */
    fun resume() = start()

    private suspend fun initiateCall() {
        val sid = ensureSession()
        if (sid == null) {
            update { it.copy(phase = CallPhase.NONE, advisorReady = false) }
            return
        }

        try {
            var call = cs.currentCall(sid)
            // The backend's current call is reused when it has an id; only otherwise is a new call
            // created.
            if (call?.callSessionId == null) {
                call = cs.createCall(sid)
            }
            callId = call.callSessionId
            applyCall(call)
            // The RTC token is requested only after callId is set; a null callId ends the setup
            // here without connecting.
            val tok = cs.rtcToken(sid, callId ?: return)
            connectRtc(tok.url, tok.token, tok.reconnectWindowSeconds)
        } catch (_: Throwable) {
            // The revert happens only while the phase is still CONNECTING, so an exception after
            // the phase has moved on (for example to IN_CALL) does not overwrite it.
            if (_state.value.phase == CallPhase.CONNECTING) {
                update { it.copy(phase = CallPhase.NONE, advisorReady = false) }
            }
        }
    }

    fun hangup() {
        // This is captured before the update below rewrites the phase.
        val wasConnecting = _state.value.phase == CallPhase.CONNECTING
        rtc.disconnect()
        // 接通前挂断等同取消呼叫（回 NONE）；接通后挂断进暂停缓冲（PAUSED）
        update { it.copy(phase = if (wasConnecting) CallPhase.NONE else CallPhase.PAUSED, advisorReady = false) }
        // 后端 hangup 要求 sessionId+callId 都非空；任一缺失则跳过远端调用
        val s = sessionId
        val c = callId
        // Example: sessionId 42 with callId null after connecting. The phase first becomes PAUSED,
        // then the else branch forces NONE, so without both ids the final phase is always NONE.
        if (s != null && c != null) {
            scope.launch { runCatching { cs.hangup(s, c) } }
        } else {
            // 已无可远端终止的窗口：直接回 NONE
            update { it.copy(phase = CallPhase.NONE) }
        }
    }

    fun end() {
        // 结束当前通话：释放本地 RTC / tick，推至 ENDED（评价态）
        tickJob?.cancel()
        rtc.disconnect()
        update {
            it.copy(
                phase = CallPhase.ENDED,
                advisorReady = false,
                minimized = false,
                reconnecting = false,
                reconnectRemaining = 0,
            )
        }
        // 通知用户统计与服务状态失效
        DataEventBus.post(
            DataDomain.USER_STATS,
            DataDomain.SERVICE_STATE,
            origin = DataEventOrigin.LOCAL,
        )
    }

    fun finish() {
        tickJob?.cancel()
        rtc.disconnect()
        ws.disconnect()
        // 释放本地上下文（不动后端会话状态）
        wsSid = null
        setSessionId(null)
        callId = null
        openDiaryId = null
        // With the phase NONE this setter may publish an intermediate state, which the CallState
        // reset below replaces.
        preferredAdvisorId = null
        cachedAdvisor = null
        preparingSession = false
        prefs.edit()
            .remove(KEY_ADVISOR_NAME)
            .remove(KEY_ADVISOR_AVATAR)
            .remove(KEY_ADVISOR_ID)
            .apply()
        bgm.setCallActive(false)
        bgm.stop()
        mirrorVoice.setCallActive(false)
        // 复位为干净初态
        _state.value = CallState()
        ballOffset = Offset(150f, -260f)
    }

    fun setMuted(m: Boolean) {
        // State is updated at once; the microphone is switched asynchronously, enabled when not
        // muted.
        update { it.copy(muted = m) }
        scope.launch { rtc.setMicrophone(!m) }
    }

    fun setSpeaker(s: Boolean) {
        update { it.copy(speaker = s) }
        // Unlike setMuted this calls the RTC client synchronously.
        rtc.setSpeaker(s)
    }

    fun minimize() = update { it.copy(minimized = true) }

    fun restore() = update { it.copy(minimized = false) }

    /** 未接通时重新选人：释放当前会话上下文。 */
    fun repickFromUnreached() {
        finish()
    }

    fun dismissExtendSheet() = update { it.copy(showExtendSheet = false) }

    fun submitReview(overall: Int, dims: List<Triple<String, Int, String>>, defaultGood: Boolean = false) {
        // Without a session there is nothing to review, so the controller is just reset.
        val sid = sessionId ?: run { finish(); return }
        // defaultGood=true 且无任何文字时使用默认好评文案
        val content = if (defaultGood && dims.all { it.third.trim().isEmpty() }) "感谢顾问本次的陪伴与疏导"
        else dims.filter { it.third.trim().isNotEmpty() }.joinToString("\n") { it.third.trim() }
        val scores = dims.map { mapOf("name" to it.first, "score" to it.second.toString(), "text" to it.third) }
        val body = ReviewSubmitBody(
            ratingScore = overall, reviewContent = content,
            dissatisfactionReason = if (overall <= 2) content else null,
            dimensionScores = scores,
        )
        // The submit is fire-and-forget with failures swallowed. sid was captured above, so the
        // finish call that follows, which clears sessionId, cannot affect it.
        scope.launch { runCatching { cs.submitReview(sid, body) } }
        finish()
    }

    /** 续时加购：同一时刻只允许一笔请求。 */
    fun extend(
        channel: ServicePaymentChannel,
        onResult: (ServicePaymentResult) -> Unit,
    ) {
        // Returns silently with no onResult call when there is no session or a purchase is already
        // running.
        val sid = sessionId ?: return
        if (extendPurchasing) return
        // The flag is reset in finally, so a failed purchase still allows a retry; onResult is not
        // called when the purchase throws.
        extendPurchasing = true
        scope.launch {
            try {
                runExtendPurchase(sid, channel, onResult)
            } finally {
                extendPurchasing = false
            }
        }
    }

    /**
     * 从后端重新对账当前会话状态；applyService 会基于服务端 phase 纠正本地阶段。
     */
    fun resyncStatus() {
        val sid = sessionId ?: return
        scope.launch {
            // A failed status fetch is dropped silently and local state stays as it was.
            val s = runCatching { cs.serviceStatus(sid) }.getOrNull() ?: return@launch
            applyService(s, fromResync = true)
            // 对账后服务仍进行中 → 确保 tick 已开（applyService 可能刚置 ENDED，则不再启动）
            if (sessionId != null && _state.value.phase != CallPhase.ENDED) {
                startTick()
            }
        }
    }

    // ── 服务状态应用 ──
    // fromResync=true 时，服务端 ended 且本地未到 ENDED 直接 finish 释放，否则 end() 进评价态
    internal fun applyService(s: ServiceStatusVO, fromResync: Boolean = false) {
        // Falls back to the current remaining time when the snapshot omits it, so the phase
        // branches below never blank it.
        val remaining = s.remainingSeconds ?: _state.value.remaining

        // agentReady 单向：仅 true 时覆盖
        if (s.agentReady == true) update { it.copy(advisorReady = true) }

        // 计时仅在服务端显式给出时校准
        s.reserveRemainingSeconds?.let {
            // Negative values clamp to zero, e.g. -5 becomes 0.
            update { st -> st.copy(reserveRemaining = maxOf(0, it)) }
        }
        // 已用时单调不减
        s.elapsedSeconds?.let {
            // Example: local 120, server 100 keeps 120; server 130 raises it to 130.
            update { st -> st.copy(elapsed = maxOf(st.elapsed, it)) }
        }
        // 顾问 snapshot：仅当服务端显式给出时更新
        if (!s.advisorName.isNullOrEmpty() || !s.advisorAvatarUrl.isNullOrEmpty()) {
            setAdvisorSnapshot(s.advisorName, s.advisorAvatarUrl)
        }

        s.phase?.let { transit ->
            when (transit) {
                "in_service" -> {
                    bufferActive = false
                    update { it.copy(phase = CallPhase.IN_CALL, remaining = remaining) }
                    startTick()
                    return
                }
                "paused" -> {
                    // 缓冲以服务端快照为准；未用过缓冲时默认 180s
                    s.bufferRemainingSeconds?.let {
                        // A server buffer of 0 leaves the buffer inactive, with pausedRemaining 0.
                        bufferActive = it > 0
                        update { st -> st.copy(pausedRemaining = maxOf(0, it)) }
                    } ?: if (s.bufferUsed == false) {
                        bufferActive = true
                        update { it.copy(pausedRemaining = 180) }
                    } else {
                        bufferActive = false
                    }
                    update { it.copy(phase = CallPhase.PAUSED, minimized = false, remaining = remaining) }
                    startTick()
                    return
                }
                "ended" -> {
                    // During a resync or restore, a server-ended session the user never reviewed
                    // is released outright. Otherwise end() shows the review state, including a
                    // repeat when the phase is already ENDED.
                    if (fromResync && _state.value.phase != CallPhase.ENDED) finish() else end()
                    return
                }
            }
        }
        // phase 缺失或未识别：CONNECTING/IN_CALL/PAUSED 保持不变，其余回 NONE
        val keep = when (_state.value.phase) {
            CallPhase.CONNECTING, CallPhase.IN_CALL, CallPhase.PAUSED -> true
            else -> false
        }
        // This also covers an explicit "none" phase, which matches no branch above.
        if (!keep) update { it.copy(phase = CallPhase.NONE) }
        // The ticker stops only once the session itself is gone; a registered session keeps
        // ticking.
        if (sessionId == null) tickJob?.cancel()
    }

    /**
     * 服务端通话详情更新：
     *   superseded：当前通话被接管 → 断开 RTC，进 PAUSED 缓冲态
     *   failed / ended / cancelled：当前通话已结束 → 断开 RTC（不动 phase）
     */
    internal fun applyCall(c: CallSessionVO) {
        // 锁定本次呼叫 id：不覆盖已锁定的其他值
        c.callSessionId?.let { sid ->
            if (callId == null || callId == sid) callId = sid
        }
        // Mute is applied from any event, whether or not its call id matches.
        c.userMuted?.let { muted ->
            update { it.copy(muted = muted) }
        }
        // 只处理与当前 callId 一致的事件
        val sid = c.callSessionId
        when (c.callStatus) {
            "superseded" -> {
                if (sid != callId) return // 不是当前通话的事件，忽略
                rtc.disconnect()
                bufferActive = true
                update {
                    it.copy(
                        phase = CallPhase.PAUSED,
                        minimized = false,
                        pausedRemaining = 180,
                        reconnecting = false,
                        reconnectRemaining = 0,
                    )
                }
            }
            "failed", "ended", "cancelled" -> {
                if (sid == callId) rtc.disconnect()
            }
        }
    }

    // ── tick：每秒推进各计时 ──
    private fun startTick() {
        tickJob?.cancel()
        // The first tick fires one second after start; cancelling the job stops the loop at its
        // delay.
        tickJob = scope.launch {
            while (true) {
                kotlinx.coroutines.delay(1000)
                tick()
            }
        }
    }

    private fun tick() {
        // All decrements read from st and write into next, so each counter moves at most one step
        // per tick even when several branches run.
        val st = _state.value
        var next = st

        // 等待接听计时（phase=NONE 且顾问未就绪时递减）
        if (sessionId != null && st.phase == CallPhase.NONE && !st.advisorReady && st.reserveRemaining > 0) {
            val n = st.reserveRemaining - 1
            // Example: reserveRemaining 1 becomes 0 with reserveExpired true, which
            // computeFlowState turns into UNREACHED.
            next = st.copy(reserveRemaining = n, reserveExpired = n <= 0)
        }

        when (st.phase) {
            CallPhase.IN_CALL -> {
                // 重连倒计时：耗尽则转入暂停缓冲并断开 RTC
                if (st.reconnecting) {
                    // Example: a 60-second window goes 60→59…→1 over 59 ticks and switches to
                    // PAUSED on the 60th tick.
                    if (st.reconnectRemaining > 1) {
                        next = next.copy(reconnectRemaining = st.reconnectRemaining - 1)
                    } else {
                        next = next.copy(
                            phase = CallPhase.PAUSED,
                            minimized = false,
                            pausedRemaining = 180,
                            reconnecting = false,
                            reconnectRemaining = 0,
                        )
                        bufferActive = true
                        rtc.disconnect()
                    }
                }
                // Elapsed still advances on the tick that switches to PAUSED.
                next = next.copy(elapsed = st.elapsed + 1)
                if (st.remaining > 0) {
                    next = next.copy(remaining = st.remaining - 1)
                    // 剩余 300s 时弹出续时弹层
                    if (next.remaining == 300) {
                        next = next.copy(showExtendSheet = true)
                    }
                }
            }
            CallPhase.PAUSED -> {
                if (bufferActive) {
                    // The buffer counts down to 0, and one more tick then clears bufferActive;
                    // remaining keeps counting down while paused.
                    if (st.pausedRemaining > 0) {
                        next = next.copy(pausedRemaining = st.pausedRemaining - 1)
                    } else {
                        bufferActive = false
                    }
                }
                next = next.copy(elapsed = st.elapsed + 1)
                if (st.remaining > 0) {
                    next = next.copy(remaining = st.remaining - 1)
                }
            }
            else -> {}
        }
        // Published with a fresh flowState, since tick writes _state directly instead of through
        // update.
        _state.value = next.copy(flowState = computeFlowState(next))
    }

    // ── RTC ──

    private suspend fun connectRtc(url: String?, token: String?, reconnectWindowSeconds: String?) {
        // A missing url or token ends here without touching the RTC client.
        if (url.isNullOrEmpty()) return
        if (token.isNullOrEmpty()) return
        // "90" sets a 90-second window; null, "0" or non-numeric text keeps the previous value.
        reconnectWindowSeconds?.toIntOrNull()?.takeIf { it > 0 }?.let { reconnectWindow = it }
        // This is reset for each connection, so a new call can raise rtcAudioReady again.
        rtcAudioReadyFired = false
        update { it.copy(rtcAudioReady = false) }
        try {
            rtc.connect(url, token, !_state.value.muted)
            rtc.setSpeaker(_state.value.speaker)
            // 兜底：延时后主动检查远端音轨是否已订阅
            scope.launch {
                // After four seconds, the check runs only if no audio-ready callback has arrived,
                // the call is still connecting and a room exists.
                delay(4_000)
                if (!rtcAudioReadyFired && _state.value.phase == CallPhase.CONNECTING && rtc.room != null) {
                    checkRemoteAudioReady()
                }
            }
        } catch (_: Exception) {
            // As in initiateCall, a failure reverts the phase only if it is still CONNECTING.
            if (_state.value.phase == CallPhase.CONNECTING) {
                update { it.copy(phase = CallPhase.NONE, advisorReady = false) }
            }
        }
    }

    internal fun checkRemoteAudioReady() {
        val r = rtc.room ?: return
        // The first subscribed audio publication from any remote participant is enough; the latch
        // in onRtcAudioReady stops repeats.
        for (participant in r.remoteParticipants.values) {
            for (publication in participant.trackPublications.values) {
                if (publication.subscribed && publication.kind == Track.Kind.AUDIO) {
                    onRtcAudioReady()
                    return
                }
            }
        }
    }

    override fun onReconnecting() {
        // Reconnect events outside IN_CALL are ignored, and a repeated event does not restart a
        // running countdown.
        if (_state.value.phase != CallPhase.IN_CALL) return
        if (!_state.value.reconnecting) {
            update { it.copy(reconnecting = true, reconnectRemaining = reconnectWindow) }
        }
    }

    override fun onReconnected() {
        // Clears the countdown in any phase, including after tick has already moved to PAUSED.
        update { it.copy(reconnecting = false, reconnectRemaining = 0) }
    }

    override fun onRtcAudioReady() {
        if (rtcAudioReadyFired) return
        rtcAudioReadyFired = true
        update { it.copy(rtcAudioReady = true) }
    }

    // ── 进程重启会话恢复 ──

    /**
     * 把本地存档的进行中会话恢复到内存，并向服务端对账一次真实状态。
     */
    fun restoreActiveSessionIfAny() {
        val sid = prefs.getLong(KEY_SESSION_ID, -1L)
        // A missing key reads as -1, so nothing is restored.
        if (sid <= 0) return

        val name = prefs.getString(KEY_ADVISOR_NAME, null)
        val avatar = prefs.getString(KEY_ADVISOR_AVATAR, null)
        val aid = prefs.getLong(KEY_ADVISOR_ID, -1L)
        // The advisor id is set before the session id, because the setter clears the session when
        // the advisor changes while the phase is NONE.
        if (aid > 0) preferredAdvisorId = aid

        setSessionId(sid)
        setAdvisorSnapshot(name, avatar)
        connectWsIfNeeded(sid)

        // 对账失败或服务端无活跃会话时清理本地会话
        scope.launch {
            val s = runCatching { cs.serviceStatus(sid) }.getOrNull()
            // When the server cannot be reached the local session is dropped, along with its
            // persisted key.
            if (s == null) {
                setSessionId(null)
                return@launch
            }
            applyService(s, fromResync = true)
            val reserve = s.reserveRemainingSeconds ?: 0
            // 未结束且（有进行中阶段 / 仍在等待接听 / 顾问已就绪）→ 继续计时；否则清理
            if (s.phase != "ended" &&
                ((s.phase != null && s.phase != "none") ||
                    reserve > 0 ||
                    s.agentReady == true)
            ) {
                // The ticker is not restarted if applyService has just moved the phase to ENDED.
                if (_state.value.phase != CallPhase.ENDED) {
                    startTick()
                }
            } else {
                setSessionId(null) // 后端无活跃会话 → 清理 prefs
            }
        }
    }

    /**
     * 回到前台时对账：短暂延时后委托 resyncStatus。
     */
    fun resyncOnForeground() {
        if (sessionId == null) return
        scope.launch {
            // Runs after a 300 ms delay; resyncStatus checks sessionId again, so a finish during
            // the delay makes it a no-op.
            kotlinx.coroutines.delay(300)
            this@CallController.resyncStatus()
        }
    }

    /** 不评价直接退出：按默认五星好评提交。 */
    fun exitWithoutReview() {
        // All texts are blank and defaultGood is true, so the default content is sent; a score of
        // 5 sends no dissatisfaction reason.
        submitReview(
            5,
            listOf(
                Triple("沟通体验", 5, ""),
                Triple("专业能力", 5, ""),
                Triple("整体感受", 5, ""),
            ),
            true,
        )
    }

    companion object {
        /** 悬浮球尺寸 */
        const val BALL_SIZE = 70f

        /**
         * setSessionId and setAdvisorSnapshot write these keys, restoreActiveSessionIfAny reads
         * them, and finish removes the advisor keys directly and the session key through
         * setSessionId(null).
         */
        private const val KEY_SESSION_ID = "call.activeSessionId"
        private const val KEY_ADVISOR_NAME = "call.advisorName"
        private const val KEY_ADVISOR_AVATAR = "call.advisorAvatarUrl"
        private const val KEY_ADVISOR_ID = "call.advisorId"
    }
}
