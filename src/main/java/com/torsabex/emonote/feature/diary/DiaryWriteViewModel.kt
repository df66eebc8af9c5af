/*
 * Drives the diary editor screen. It holds the title, body blocks, clarity score and the mirror,
 * safety and identity flags in one StateFlow. It writes a local body copy after every edit and
 * syncs drafts and semantic evaluations with the server. init must run for each opened diary: it
 * cancels the previous diary's jobs, restores body and cached companion data, and starts a
 * background backfill. Each edit bumps contentVersion, persists locally and schedules a debounced
 * draft, plus a semantic request once character thresholds are crossed. Draft results are
 * displayed only while their version is still current. A new diary gets its server id through one
 * shared creation deferred keyed by a client token, and a negative temporary id marks its list
 * entry until then.
 */
package com.torsabex.emonote.feature.diary

import android.content.Context
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.BuildConfig
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.core.identity.IdentityRepository
import com.torsabex.emonote.core.identity.MinorProtectionRepository
import com.torsabex.emonote.core.network.UploadRepository
import com.torsabex.emonote.feature.diary.data.CompanionResult
import com.torsabex.emonote.feature.diary.data.DiaryCreateStore
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.MirrorReportDTO
import com.torsabex.emonote.feature.diary.data.MirrorSafetyBlock
import com.torsabex.emonote.feature.diary.data.SafetyPopupAction
import com.torsabex.emonote.feature.diary.data.SafetyUnlockCondition
import com.torsabex.emonote.feature.diary.data.semanticSnapshot
import com.torsabex.emonote.feature.service.data.CsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Combines the diary repository (body store, cache, drafts), image upload, the service-centre
 * status, the creation registry shared across screens, the semantic service and the two identity
 * repositories; the application context is used only to read picked images.
 */
@HiltViewModel
class DiaryWriteViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    val repo: DiaryRepository,
    private val upload: UploadRepository,
    private val csRepo: CsRepository,
    val diaryCreateStore: DiaryCreateStore,
    private val semanticService: MirrorSemanticService,
    private val identityRepo: IdentityRepository,
    private val minorProtectionRepo: MinorProtectionRepository,
) : ViewModel() {

    companion object {
        private const val TAG = "DiaryWriteVM"

        /**
         * The same effective count drives every threshold here: 50 characters for semantic
         * requests, 100 for immediate drafts and 150-character anchor steps.
         */
        fun effectiveCharCount(text: String): Int {
            return MirrorClarityAssembler.effectiveCharCount(text)
        }
    }

    /**
     * Negative id for a diary not yet created on the server: either the placeholder card opened in
     * init or the one saveThenBack writes to the list cache. init clears it every time.
     */
    private var sessionTempId: Long? = null
    /**
     * Time of the latest edit in this session. reconcileContentTimestamp can replace it with a
     * server value, and the save paths reuse it as the local content time.
     */
    private var sessionEditedAt: String? = null
    /**
     * Idempotency token for creation and drafts. init creates a fresh one only when diaryId is
     * null, takes a placeholder's token from DiaryCreateStore, and leaves it null for an existing
     * diary.
     */
    private var clientToken: String? = null

    /**
     * Folder passed into every draft, body write and cache update; set by init.
     */
    internal var folderId: Long? = null

    /**
     * Number of whole 150-character steps at the last text edit; rising above it forces a semantic
     * request.
     */
    private var anchorBucket: Int = 0

    /**
     * Semantic scheduling job; each text edit replaces it, and init, saveThenBack and
     * deleteCurrent cancel it.
     */
    private var companionJob: Job? = null
    /**
     * Debounced draft job; each schedule cancels the previous one, so only the last edit of a
     * burst fires after 300 ms.
     */
    private var draftJob: Job? = null
    private var hintRevealJob: Job? = null
    private var semanticUiTimeoutJob: Job? = null
    /**
     * True while the input method is composing. Clarity recomputation and draft display adoption
     * wait until composition ends.
     */
    private var imeComposing = false
    private var initialRich: String? = null
    /**
     * Character count at the last draft sent. Together with lastDraftedVersion, it lets
     * scheduleDraft fire at once when the version moves 20 or the count moves 100 past them.
     */
    private var lastDraftedChars = 0
    private var lastDraftedVersion = 0L
    /**
     * Baseline for the 50-character semantic threshold. Text edits only lower it; accepted
     * requests raise it to the current count.
     */
    private var lastSemanticChars = 0
    /**
     * Hash and version of the last draft attempted; fireDraft drops an identical pair unless
     * forced.
     */
    private var lastSentDraftHash: Int? = null
    private var lastSentDraftVersion: Long? = null
    /**
     * Limits the passive safety popup to one showing. init does not reset it, so the limit holds
     * for the view model's whole lifetime.
     */
    private var passiveSafetyPopupShown = false
    /**
     * Latest adopted semantic snapshot; only a higher semanticVersion replaces it.
     */
    private var semanticSnapshot: MirrorSemanticSnapshot? = null
    /**
     * Consecutive stale-write resends, capped at 3 and reset after a normal successful draft.
     */
    private var staleHealRetries = 0

    /**
     * Creation result shared by every caller for a diary that has no id yet. It is cleared on
     * creation failure and by init, or replaced with a placeholder's in-flight deferred.
     */
    internal var creatingDeferred: CompletableDeferred<Long?>? = null
    /**
     * While set, fireDraft and fireCompanion do nothing, and saveThenBack only navigates back.
     */
    internal var saving = false
    private var deleting = false
    /**
     * Edit counter for the open diary. Title, text and structural edits increment it, and draft
     * results carrying an older value are not displayed.
     */
    internal var contentVersion = 0L
    /**
     * Incremented by init and by each in-page semantic request, so each request carries its own
     * ticket.
     */
    internal var semanticTicket = 0L
    /**
     * Baselines from init or the backfill. saveThenBack and saveDiary compare against them and
     * skip saving an existing diary that is unchanged.
     */
    private var initialTitle: String = ""
    private var initialContent: String = ""
    /**
     * What was last broadcast for the diary. init sets these to null, so the first state of a
     * session is always sent.
     */
    private var lastBroadcastClarity: Int? = null
    private var lastBroadcastCanOpen: Boolean? = null
    /**
     * Single UI state. Every method replaces it with a copy of the current value, so each write is
     * read-modify-write on the latest state.
     */
    internal val _ui = MutableStateFlow(DiaryWriteUiState())
    val ui: StateFlow<DiaryWriteUiState> = _ui.asStateFlow()
    /**
     * Remaining mirror uses, kept at zero or above by every writer.
     */
    private val _mirrorQuotaCount = MutableStateFlow(0)
    val mirrorQuotaCount: StateFlow<Int> = _mirrorQuotaCount.asStateFlow()

    init {
        // Mirror 配额由 DataInvalidated(MIRROR_QUOTA) 驱动：payload 带 total 时直接采用，否则重新拉取。
        collectDataInvalidated(viewModelScope, DataDomain.MIRROR_QUOTA) { event ->
            val total = event.payload["total"] as? Number
            // A numeric payload total is clamped at zero and used directly. Without a numeric
            // total the quota is fetched again.
            if (total != null) _mirrorQuotaCount.value = total.toInt().coerceAtLeast(0)
            else loadMirrorQuota()
        }
        // VM 创建即拉一次、确保 UI 首帧能读到正确值。
        viewModelScope.launch { loadMirrorQuota() }
        // 魔镜购买到账（含恢复购买）后重新拉取按钮次数。
        viewModelScope.launch { com.torsabex.emonote.core.payment.MirrorPurchaseFreshness.fulfilled.drop(1).collect { loadMirrorQuota() } }

        // 身份核验状态：启动时刷新一次，之后由 DataInvalidated(IDENTITY) 推送失效。
        if (BuildConfig.ENABLE_IDENTITY_VERIFICATION) {
            viewModelScope.launch { refreshIdentityStatus() }
            // Both the startup refresh and the IDENTITY subscription exist only when the build
            // enables identity verification. Otherwise the identity flags keep whatever init
            // carried over.
            collectDataInvalidated(viewModelScope, DataDomain.IDENTITY) { refreshIdentityStatus() }
        }

        // UI 状态变化时广播日记清晰度与可打开状态。
        viewModelScope.launch {
            // Every state emission passes through broadcastDiaryState, whose own threshold keeps
            // small clarity moves off the event bus.
            _ui.collect { state -> broadcastDiaryState(state.diaryId, state.clarityPercent, state.canOpenMirror) }
        }

        // 语义分析结算结果。
        viewModelScope.launch {
            semanticService.settled.collect(SettledCollector(this@DiaryWriteViewModel))
        }
    }

    /**
     * Score comes from the blocks' plain text plus the held semantic snapshot. State is written
     * only when the score differs, and nothing is recomputed mid-composition.
     */
    private fun applyTextSnapshot() {
        if (imeComposing) return
        val result = MirrorClarityAssembler.assemble(DiaryBody.plainText(_ui.value.blocks), semanticSnapshot)
        if (result.score != _ui.value.clarityPercent) {
            _ui.value = _ui.value.copy(clarityPercent = result.score)
        }
    }

    /// 只接受比当前持有版本更新的语义快照；采用后重新计算清晰度。
    private fun adoptSemanticSnapshot(result: CompanionResult, preferred: MirrorSemanticSnapshot? = null): Boolean {
        val snapshot = preferred ?: result.semanticSnapshot() ?: return false
        // A missing current snapshot counts as version 0, so the candidate needs a positive
        // semanticVersion. For example, holding 4, an incoming 4 is refused and 5 is adopted.
        if (snapshot.semanticVersion <= (semanticSnapshot?.semanticVersion ?: 0L)) return false
        semanticSnapshot = snapshot
        applyTextSnapshot()
        return true
    }

    /// 把当前写入会话的 `initialDiaryId` + `clarityPercent` + 可打开状态广播到 [DataDomain.DIARY]。
    /// `diaryId` 为 null 或 ≤0 时不广播。非 force 时，可打开状态不变且 clarity 变化幅度 <5 则跳过。
    internal fun broadcastDiaryState(diaryId: Long?, clarity: Int, canOpenInsight: Boolean, force: Boolean = false) {
        // Temporary negative ids and null are never broadcast, and they leave the throttle memory
        // untouched.
        val id = diaryId?.takeIf { it > 0L } ?: return
        if (!force) {
            val lastClarity = lastBroadcastClarity
            // Example: last broadcast 40 with the same open state; a new 43 differs by 3 and is
            // skipped, while 45 is sent. A change in canOpen is always sent.
            if (lastClarity != null && lastBroadcastCanOpen == canOpenInsight && abs(clarity - lastClarity) < 5) return
        }
        // The raw clarity is remembered for the next comparison, while the payload clamps it to
        // 0..100.
        lastBroadcastClarity = clarity
        lastBroadcastCanOpen = canOpenInsight
        DataEventBus.post(
            DataDomain.DIARY,
            origin = DataEventOrigin.LOCAL,
            payload = mapOf(
                "diaryId" to id,
                "clarity" to clarity.coerceIn(0, 100),
                "canOpen" to canOpenInsight,
            ),
        )
    }

    /**
     * Shows the thinking state immediately for a non-empty hint and hands the reveal to a
     * cancellable job tagged with the content version. An empty or null hint clears guidance at
     * once.
     */
    private fun presentHint(text: String?, version: Long) {
        // 取消上一次的展示任务；有提示时先进入思考态，再由后台任务按版本收尾。
        hintRevealJob?.cancel()
        if (!text.isNullOrEmpty()) {
            _ui.value = _ui.value.copy(
                guideUI = GuideUI.Thinking,
            )
            hintRevealJob = viewModelScope.launch {
                // 随机等待后揭示提示；内容版本已变化时不再改动引导状态。
                presentHint(this@DiaryWriteViewModel, version, text)
            }
        } else {
            _ui.value = _ui.value.copy(guideUI = GuideUI.None)
        }
    }

    // 采纳一次语义评估结果。成功/空评估才落 UI；失败或 stale 结果不动已有镜像，
    // 只把仍在显示的省略号收掉。被动安全弹窗仅触发一次。
    internal fun adoptSemanticResult(
        result: CompanionResult?,
        settlement: MirrorSemanticService.Settlement,
    ) {
        // A null result, or a FAILED or STALE settlement, leaves canOpen, the snapshot and the
        // safety flags as they were.
        if (result == null || settlement == MirrorSemanticService.Settlement.FAILED ||
            settlement == MirrorSemanticService.Settlement.STALE
        ) {
            // 不更新镜像，但思考中的省略号要复位，否则永远不熄灭。
            if (_ui.value.guideUI is GuideUI.Thinking) {
                _ui.value = _ui.value.copy(guideUI = GuideUI.None)
            }
            return
        }
        // The hint is read before state changes, so the branches below use the result's own
        // grayHint.
        val hint = result.grayHint
        // 结果到达时仍在显示省略号：直接以灰标替换，不走逐字揭示。
        val wasRevealing = _ui.value.guideUI is GuideUI.Thinking
        // The popup flag is only ever OR-ed in, so a popup already showing is not hidden by a
        // later result.
        val popup = result.shouldShowSafetyPopup == true && !passiveSafetyPopupShown
        if (popup) passiveSafetyPopupShown = true
        // An unlock by rescan happens only here. onBlockText keeps the lock for CONTENT_RESCAN,
        // and this clears it when a fresh evaluation is no longer safety-locked.
        _ui.value = _ui.value.copy(
            canOpenMirror = result.canOpen,
            mirrorButtonText = result.buttonText ?: _ui.value.mirrorButtonText,
            showSafetyPopup = _ui.value.showSafetyPopup || popup,
            diaryId = result.diaryId ?: _ui.value.diaryId,
            companionSafetyLocked = result.safetyLocked,
            // 未再命中安全锁且解锁条件为正文复扫时，解除镜像锁；否则保持原状。
            mirrorLockedBySafety = if (!result.safetyLocked &&
                _ui.value.safetyUnlockCondition == SafetyUnlockCondition.CONTENT_RESCAN
            ) false else _ui.value.mirrorLockedBySafety,
        )
        // Server content time goes to the cache and the displayed timestamp whenever the result
        // names a diary.
        result.diaryId?.let { reconcileContentTimestamp(result, it) }
        when (settlement) {
            // NEW_SNAPSHOT：采纳该日记的最新快照。
            MirrorSemanticService.Settlement.NEW_SNAPSHOT -> {
                // A result without its own id uses the id already shown, so the service snapshot
                // for the open diary is picked.
                val diaryId = result.diaryId ?: _ui.value.diaryId
                adoptSemanticSnapshot(result, semanticService.snapshot(diaryId))
            }
            // EMPTY_EVALUATION：按当前正文字数重置基准值（减 50，下限 0）。
            MirrorSemanticService.Settlement.EMPTY_EVALUATION -> {
                // Example: at 180 characters the baseline becomes 130, so the next edit at 181 is
                // 51 past it and schedules a semantic request. Below 50 characters the baseline is
                // 0.
                lastSemanticChars = effectiveCharCount(DiaryBody.plainText(_ui.value.blocks))
                    .minus(50)
                    .coerceAtLeast(0)
            }
            else -> Unit
        }
        // If the thinking dots were already up, the pending reveal is cancelled and the hint
        // replaces them directly; otherwise the normal delayed reveal runs.
        if (wasRevealing) {
            hintRevealJob?.cancel()
            _ui.value = _ui.value.copy(
                guideUI = if (hint.isNullOrEmpty()) GuideUI.None else GuideUI.Hint(hint),
            )
        } else {
            // Tagged with the current contentVersion, so the reveal concerns the text as it stands
            // now.
            presentHint(hint, contentVersion)
        }
    }

    // 读取未成年保护与实名状态；任一读取失败时保留当前值。
    suspend fun refreshIdentityStatus() {
        // Each status is read independently, so a failure in one still applies the other. Minor
        // protection sets two flags, and identity sets verified adult only when the user is
        // verified and not a minor.
        runCatching { minorProtectionRepo.status() }.getOrNull()?.let { status ->
            _ui.value = _ui.value.copy(
                isMinorBlocked = status.restricted,
                minorSystemTriggered = status.systemTriggered,
            )
        }
        runCatching { identityRepo.status() }.getOrNull()?.let { status ->
            _ui.value = _ui.value.copy(
                identityVerifiedAdult = status.verified && !status.isMinor,
            )
        }
    }

    // 关闭实名验证弹窗。
    fun dismissRealNameVerification() {
        _ui.value = _ui.value.copy(showRealNameVerification = false)
    }

    // 请求弹出实名验证。
    fun requestRealNameVerification() {
        _ui.value = _ui.value.copy(showRealNameVerification = true)
    }

    // 应用安全拦截：写入镜像锁、解锁条件与提示文案；需要年龄验证时标记受限并通知身份数据变更。
    fun applyMirrorSafetyBlock(block: MirrorSafetyBlock) {
        _ui.value = _ui.value.copy(
            mirrorLockedBySafety = block.lockMirror,
            safetyUnlockCondition = block.unlockCondition,
            safetyNoticeText = block.noticeText,
        )
        // An age-verification popup marks the user as restricted at once. Posting IDENTITY lets
        // that domain's collectors, including the one init registers when verification is enabled,
        // re-read the real status.
        if (block.popup?.actionKind == SafetyPopupAction.VERIFY_AGE) {
            _ui.value = _ui.value.copy(isMinorBlocked = true)
            DataEventBus.post(arrayOf(DataDomain.IDENTITY), DataEventOrigin.LOCAL)
        }
    }

    // 恢复已存的安全拦截状态。仅当弹窗待展示且不是年龄验证时返回拦截，交由调用方弹出；
    // 年龄验证改为请求实名验证。
    suspend fun restoreSafetyBlock(diaryId: Long): MirrorSafetyBlock? {
        // A failed or empty read returns null without touching the UI.
        val block = runCatching { repo.diarySafetyBlock(diaryId) }.getOrNull() ?: return null
        _ui.value = _ui.value.copy(
            mirrorLockedBySafety = block.lockMirror,
            safetyUnlockCondition = block.unlockCondition,
            safetyNoticeText = block.noticeText,
        )
        // Lock state is applied even when no popup is pending; the return value only decides
        // whether the caller shows one.
        if (!block.popupPending) return null
        if (block.popup?.actionKind == SafetyPopupAction.VERIFY_AGE) {
            _ui.value = _ui.value.copy(showRealNameVerification = true)
            return null
        }
        return block
    }

    // 确认安全弹窗已读；失败时忽略。
    fun ackSafetyPopup() {
        // No id means nothing to acknowledge; the request runs in the background and its failure
        // is swallowed.
        val id = _ui.value.diaryId ?: return
        viewModelScope.launch {
            runCatching { repo.ackSafetyBlockPopup(id) }
        }
    }

    // 允许重新打开被安全锁住的镜像。
    fun allowRedactedMirrorRetry() {
        // Clears only the lock and notice; the unlock condition and companion lock stay as they
        // are.
        _ui.value = _ui.value.copy(
            mirrorLockedBySafety = false,
            safetyNoticeText = null,
        )
    }

    // 实名验证完成：解除镜像锁、收起验证弹窗，并重新读取身份状态。
    fun onRealNameVerified() {
        // Optimistically marks the user as an adult and unlocks, then refreshIdentityStatus may
        // overwrite these flags with what the repositories report.
        _ui.value = _ui.value.copy(
            identityVerifiedAdult = true,
            mirrorLockedBySafety = false,
            safetyNoticeText = null,
            showRealNameVerification = false,
        )
        viewModelScope.launch {
            refreshIdentityStatus()
        }
    }

    /** 拉取镜像剩余额度到 _mirrorQuotaCount。 */
    private fun loadMirrorQuota() {
        // Launches its own coroutine, so callers inside collectors and init do not wait for the
        // network. Failures only log and keep the displayed count.
        viewModelScope.launch {
            // 请求前先取额度票据，保存时回查：票据失效则丢弃本次值，不覆盖显示。
            val ticket = repo.cache.quotaTicket()
            runCatching { repo.mirrorQuota() }
                .onSuccess {
                    Log.d("DiaryWriteVM", "mirrorQuota() = $it → 按钮次数")
                    // The value is shown only when saveQuotaTotal accepts the ticket taken before
                    // the request; negative counts display as 0. Refused, the newer total that the
                    // cache holds is shown.
                    if (repo.cache.saveQuotaTotal(it, ticket)) _mirrorQuotaCount.value = maxOf(0, it)
                    else repo.cache.loadQuotaTotal()?.let { total -> _mirrorQuotaCount.value = maxOf(0, total) }
                }
                .onFailure { Log.e("DiaryWriteVM", "mirrorQuota() 失败: ${it.message}", it) }
        }
    }

    /**
     * 拉取服务中心入口状态，更新 [DiaryWriteUiState.hasUnusedPaidService]。
     * 失败时保持原值。
     */
    fun refreshServiceEntryStatus() {
        // Same update as the one at the end of init, available for refreshing the entry on demand;
        // a null flag counts as false.
        viewModelScope.launch {
            runCatching { csRepo.serviceEntryStatus() }.onSuccess {
                _ui.value = _ui.value.copy(hasUnusedPaidService = it.hasUnusedPaidService == true)
            }
        }
    }

    /**
     * 幂等创建日记（防并发）：已有进行中或已完成的创建时复用同一 deferred。
     */
    fun createDiaryOnce(content: String, rich: String?, title: String?): CompletableDeferred<Long?> {
        // An in-flight or completed creation is returned as is, so concurrent callers and later
        // fireDraft calls share one server create and one id.
        creatingDeferred?.let { return it }
        // The token is kept across attempts, so a retry after failure reuses it and the server can
        // recognise the same creation.
        if (clientToken == null) {
            clientToken = UUID.randomUUID().toString()
            Log.d("DiaryWriteVM", "🔑 新建日记幂等令牌已生成")
        }
        val token = clientToken!!
        // Version at send time. Output is displayed only if it is still current, and a later
        // version triggers an extra push.
        val sentVersion = contentVersion
        val deferred = CompletableDeferred<Long?>()
        creatingDeferred = deferred
        viewModelScope.launch {
            try {
                val result = repo.draft(content, null, folderId, title, null, rich, sentVersion, token)
                val realId = result.diaryId
                // A response without a positive id still completes the deferred with that value,
                // and creatingDeferred keeps it.
                if (realId != null && realId > 0) {
                    _ui.value = _ui.value.copy(diaryId = realId)
                    repo.cache.saveCompanion(result, realId)  // 创建成功即持久化
                    reconcileContentTimestamp(result, realId)
                    adoptDraftDisplay(result, sentVersion)
                    // 创建期间若用户又继续输入且版本变新，立即推送最新内容。
                    if (contentVersion > sentVersion) {
                        // Example: the create is sent at version 7 and the user types up to 9
                        // meanwhile, so the version-9 text is pushed once the id exists.
                        viewModelScope.launch { pushLatestContent(this@launch) }
                    }
                    Log.d("DiaryWriteVM", "✅ createDiaryOnce 成功 realId=$realId")
                }
                deferred.complete(realId)
            } catch (e: Exception) {
                Log.e("DiaryWriteVM", "❌ createDiaryOnce 失败: ${e.message}", e)
                // Cleared before completing, so the next call starts a new attempt rather than
                // reusing the null result.
                creatingDeferred = null
                deferred.complete(null)
            }
        }
        return deferred
    }

    /** 真实 id 已就绪后，把当前最新内容按当前版本推送一次（建档期间的草稿只等了建档，未发出，不去重）。 */
    private fun pushLatestContent(scope: CoroutineScope) {
        // forceActive is needed because the fireDraft that triggered creation already recorded
        // this version and hash as sent before it awaited the create.
        scope.launch { fireDraft(contentVersion, forceActive = true) }
    }

    // ==================== init ====================

    /**
     * 打开写日记页：重置会话状态，按本地正文 / 缓存恢复界面，再在后台补齐正文、镜像报告与服务入口状态。
     */
    fun init(
        folderId: Long?,
        diaryId: Long?,
        title: String,
        body: String,
        contentRich: String?,
        isReadOnly: Boolean = false,
        savedReport: String? = null,
        createdAt: String? = null,
    ) {
        // ==================== 下一篇日记：撤销上一轮任务 ====================
        companionJob?.cancel()
        companionJob = null
        draftJob?.cancel()
        draftJob = null
        hintRevealJob?.cancel()
        hintRevealJob = null
        semanticUiTimeoutJob?.cancel()
        semanticUiTimeoutJob = null
        // ticket +1 使上一篇未落地的语义回调作废
        semanticTicket++
        imeComposing = false

        // Dropping the deferred detaches this session from a previous diary's creation; a
        // placeholder may restore its own below.
        creatingDeferred = null
        // 仅新建态(diaryId==null)生成会话内的幂等令牌
        clientToken =
            if (diaryId == null) {
                UUID
                    .randomUUID()
                    .toString()
            } else {
                null
            }
        sessionTempId = null
        sessionEditedAt = null
        // Resetting the broadcast memory makes the first state of this diary broadcast regardless
        // of the previous diary's values.
        lastBroadcastClarity = null
        lastBroadcastCanOpen = null
        deleting = false
        saving = false

        // Stored before any draft or write below uses it.
        this.folderId = folderId

        // ==================== 正文主源：本地 DiaryBodyEntity ====================
        // 有本地正文则优先使用，否则用调用方传入值。
        val localEntity = diaryId?.takeIf { it > 0 }?.let { repo.bodyStore.loadForEditor(it) }
        // Each field falls back separately, so a local entity with a null title still uses the
        // caller's title.
        val initBody = localEntity?.content ?: body
        val initTitle = localEntity?.title ?: title
        val initRich = localEntity?.contentRich ?: contentRich

        initialContent = initBody
        initialTitle = initTitle
        initialRich = initRich

        // This companion also feeds the baseline version and the fallback snapshot below; the
        // preload step reads it again for the UI.
        val cachedCompanion = diaryId?.takeIf { it > 0 }?.let { repo.cache.loadCompanion(it) }

        // Read only for its contentVersion. Example: local revision 12, detail 9, companion stored
        // 15 and contentVersion 14 give a baseline of 15.
        val cachedForCreatedAt = diaryId?.takeIf { it > 0 }?.let { repo.cache.loadDiaryDetail(it) }

        // 基线版本取本地 revision、详情缓存与 companion 缓存中的最大值
        contentVersion =
            maxOf(
                localEntity?.localRevision ?: 0L,
                cachedForCreatedAt?.contentVersion ?: 0L,
                cachedCompanion?.storedContentVersion ?: 0L,
                cachedCompanion?.contentVersion ?: 0L,
            )
        val initEffectiveChars = effectiveCharCount(initBody)
        // Draft thresholds and the semantic baseline start from the opened body, so opening a long
        // diary does not immediately count as 100 new characters.
        lastDraftedVersion = contentVersion
        lastDraftedChars = initEffectiveChars
        lastSemanticChars = initEffectiveChars

        // 语义快照：优先服务内已有的，其次由 companion 缓存重建
        semanticSnapshot = semanticService.snapshot(diaryId)
            ?: cachedCompanion?.semanticSnapshot()
        // Dedup memory is cleared so the first draft of this diary is never mistaken for a repeat.
        lastSentDraftVersion = null
        lastSentDraftHash = null
        staleHealRetries = 0

        // Example: a 320-character body starts in step 2, so only reaching 450 forces a semantic
        // refresh.
        val anchor = effectiveCharCount(initBody) / 150
        anchorBucket = anchor
        val localClarityPercent =
            MirrorClarityAssembler.assemble(
                initBody,
                semanticSnapshot,
            ).score

        // A fresh state replaces everything from the previous diary except the three identity
        // flags, which describe the user rather than the diary.
        _ui.value =
            DiaryWriteUiState(
                title = initTitle,
                blocks = DiaryBody.decode(initRich, initBody),
                clarityPercent = localClarityPercent,
                diaryId = diaryId,
                isReadOnly = isReadOnly,
                savedReport = savedReport,
                identityVerifiedAdult = _ui.value.identityVerifiedAdult,
                isMinorBlocked = _ui.value.isMinorBlocked,
                minorSystemTriggered = _ui.value.minorSystemTriggered,
                createdAt = createdAt,
            )
        Log.d(
            "DiaryWriteVM",
            "🏁 init diaryId=$diaryId isReadOnly=$isReadOnly bodyLen=${initBody.length} local=${localEntity != null}",
        )

        // ==================== 占位卡：realId 已回填 → 改用真实 id ====================
        if (diaryId != null && diaryId < 0L) {
            // A negative id is a placeholder card from an earlier new-diary save; DiaryCreateStore
            // may already know its server id.
            val realIdIfKnown = diaryCreateStore.resolvedRealIdIfKnown(diaryId)
            if (realIdIfKnown != null && realIdIfKnown > 0L) {
                // The temporary id is remembered while the UI switches to the real id, and the
                // real diary's companion and snapshot replace what was loaded for the placeholder.
                sessionTempId = diaryId
                _ui.value = _ui.value.copy(diaryId = realIdIfKnown)
                val realCompanion = repo.cache.loadCompanion(realIdIfKnown)
                if (realCompanion != null) {
                    semanticSnapshot = semanticService.snapshot(realIdIfKnown)
                        ?: realCompanion.semanticSnapshot()
                    _ui.value =
                        _ui.value.copy(
                            canOpenMirror = realCompanion.canOpen,
                            mirrorButtonText = realCompanion.buttonText ?: _ui.value.mirrorButtonText,
                            companionSafetyLocked = realCompanion.safetyLocked,
                        )
                    applyTextSnapshot()
                }
                Log.d(
                    "DiaryWriteVM",
                    "🔗 init 占位卡 tempId=$diaryId 已回填 realId=$realIdIfKnown → 采用真实 id",
                )
            } else {
                // 未回填 → 复用原客户端令牌与在途的新建任务
                clientToken = diaryCreateStore.tokenFor(diaryId)
                // Reusing the placeholder's token and deferred makes further drafts join the
                // creation still in flight instead of creating a second diary.
                sessionTempId = diaryId
                creatingDeferred = diaryCreateStore.deferredFor(diaryId)
                Log.d(
                    "DiaryWriteVM",
                    "🔗 init 占位卡 tempId=$diaryId realId 未知 → 复用原令牌 原建库在途=${creatingDeferred != null}",
                )
            }
        }

        // ==================== Companion 预加载 ====================
        var cachedHit = false
        // Only positive ids reach the cache here; a placeholder that resolved above keeps what it
        // loaded, because diaryId is still the negative value.
        diaryId?.takeIf { it > 0 }?.let {
            val cached = repo.cache.loadCompanion(it)
            if (cached != null) {
                cachedHit = true
                _ui.value =
                    _ui.value.copy(
                        canOpenMirror = cached.canOpen,
                        mirrorButtonText = cached.buttonText ?: _ui.value.mirrorButtonText,
                        companionSafetyLocked = cached.safetyLocked,
                    )
            }
            // 只读且无 companion 缓存：视为已开镜，清晰度按满分展示
            if (!cachedHit && isReadOnly) {
                // A read-only diary without companion data is shown at full clarity.
                _ui.value =
                    _ui.value.copy(
                        clarityPercent = 100,
                    )
                Log.d("DiaryWriteVM", "🔓 isReadOnly + 无 companion 缓存 → clarityPercent=100（已开镜，清晰度已达标）")
            }
            // 入口未带报告时用持久化的镜像报告打底
            if (savedReport == null) {
                // The persisted mirror report is applied only when the caller passed none.
                repo.cache.loadMirrorReport(it)?.let { mirror ->
                    _ui.value = _ui.value.copy(savedReport = mirror)
                }
            }
        }
        // Clarity is recomputed after the cached companion and snapshot are in place.
        applyTextSnapshot()

        // ==================== 后台补齐正文 ====================
        if (diaryId != null && diaryId > 0L) {
            // 版本变了说明期间已有新内容，回填结果作废
            val baseVersion = contentVersion

            // The backfill runs only for positive ids, so placeholders and new diaries skip it.
            viewModelScope.launch {
                val stored = repo.bodyStore.load(diaryId)
                var detail: DiaryDTO? = null
                if (stored != null) {
                    // Example: opened at version 15, the user edits to 16 before the store
                    // answers, so the stored body is ignored rather than overwriting the typing.
                    if (contentVersion == baseVersion) {
                        contentVersion = maxOf(contentVersion, stored.localRevision)
                        initialContent = stored.content
                        initialTitle = stored.title.orEmpty()
                        initialRich = stored.contentRich
                        _ui.value =
                            _ui.value.copy(
                                title = stored.title ?: _ui.value.title,
                                blocks = DiaryBody.decode(stored.contentRich, stored.content),
                            )
                        // Drafted version only rises, to what the store reports as synced, so
                        // scheduleDraft measures from the server's known state.
                        lastDraftedVersion = maxOf(lastDraftedVersion, stored.syncedRevision)
                        lastDraftedChars = effectiveCharCount(stored.content)
                        applyTextSnapshot()
                    }
                } else if (initBody.isNotBlank() || initRich != null || initTitle.isNotBlank()) {
                    // 无本地正文但调用方带了内容：直接落本地
                    repo.bodyStore.seedFromServer(diaryId, folderId, initTitle, initBody, initRich, contentVersion)
                } else {
                    // Reached only when there is no local body and the caller passed no title,
                    // body or rich content.
                    Log.d("DiaryWriteVM", "📡 本地正文缺失 → 拉取详情 diaryId=$diaryId")
                    detail = runCatching { repo.getDiary(diaryId) }.getOrNull()
                    val fetched = detail
                    // Network detail is adopted only if nothing was edited meanwhile, and it is
                    // then seeded into the local store at the resulting version.
                    if (fetched != null && contentVersion == baseVersion) {
                        val detailContent = fetched.content ?: ""
                        val detailRich = fetched.contentRich
                        // Both counters take the server version when it is higher, so the next
                        // draft is measured from it.
                        contentVersion = maxOf(contentVersion, fetched.contentVersion ?: 0L)
                        lastDraftedVersion = maxOf(lastDraftedVersion, contentVersion)
                        initialContent = detailContent
                        initialTitle = fetched.title.orEmpty()
                        initialRich = detailRich
                        _ui.value =
                            _ui.value.copy(
                                title = fetched.title ?: _ui.value.title,
                                blocks = DiaryBody.decode(detailRich, detailContent),
                                savedReport = fetched.mirrorReport ?: _ui.value.savedReport,
                                createdAt = fetched.displayModifiedAt ?: _ui.value.createdAt,
                            )
                        applyTextSnapshot()
                        repo.bodyStore.seedFromServer(
                            diaryId,
                            fetched.folderId ?: folderId,
                            fetched.title,
                            detailContent,
                            detailRich,
                            contentVersion,
                        )
                    }
                }

                // ==================== 只读：详情里若带已存镜像报告，补到底座 ====================
                if (isReadOnly && savedReport == null) {
                    // Reuses the detail fetched above when there is one; otherwise it fetches once
                    // more for a read-only diary opened without a report.
                    val readOnlyDetail = detail ?: runCatching { repo.getDiary(diaryId) }.getOrNull()
                    readOnlyDetail?.mirrorReport?.let { mirror ->
                        _ui.value = _ui.value.copy(savedReport = mirror)
                        repo.cache.saveMirrorReport(mirror, diaryId)
                    }
                }

                // 可编辑且无 companion 缓存：对已有正文补一次草拟
                if (isReadOnly || cachedHit) return@launch
                // For an editable diary with no cached companion, one draft of the current blocks
                // is sent to obtain companion data; blank bodies are skipped.
                val lazyPlain = DiaryBody.plainText(_ui.value.blocks)
                if (lazyPlain.isBlank()) return@launch
                val lazyRich = DiaryBody.encodeRich(_ui.value.blocks)
                // Failure is ignored, and display is adopted only if contentVersion has not moved
                // by the time the result returns.
                runCatching { repo.draft(lazyPlain, diaryId, folderId, effectiveTitle(), contentRich = lazyRich, contentVersion = contentVersion) }
                    .getOrNull()
                    ?.let { adoptDraftDisplay(it, contentVersion) }
            }
        }

        // 拉取服务入口状态，失败时保持原值
        viewModelScope.launch {
            // Failure keeps the previous hasUnusedPaidService value.
            runCatching { csRepo.serviceEntryStatus() }
                .onSuccess { status ->
                    _ui.value =
                        _ui.value.copy(
                            hasUnusedPaidService = status.hasUnusedPaidService == true,
                        )
                }
        }
    }

    /**
     * Local wall-clock time without a zone suffix; Locale.US keeps the digits ASCII.
     */
    private fun contentTimestampNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())

    /**
     * Returns null when neither title nor body changed, so the save paths then send no local
     * content time.
     */
    private fun localContentTimestamp(textChanged: Boolean): String? =
        if (textChanged) sessionEditedAt ?: contentTimestampNow() else null

    /**
     * Server time is written to the cache first; the UI timestamp and session edit time then take
     * the value latestTimestamp picks against the server time, and only a changed display value is
     * written back.
     */
    internal fun reconcileContentTimestamp(result: CompanionResult, diaryId: Long) {
        val serverTimestamp = result.contentUpdatedAt ?: return
        repo.cache.updateContentModifiedAt(diaryId, folderId, serverTimestamp)
        val server = repo.cache.latestTimestamp(_ui.value.createdAt, serverTimestamp) ?: return
        if (server != _ui.value.createdAt) _ui.value = _ui.value.copy(createdAt = server)
        sessionEditedAt = repo.cache.latestTimestamp(sessionEditedAt, serverTimestamp)
    }

    /**
     * Example: a blank title with body "Morning walk\nIt rained" yields "Morning walk". Either
     * source is cut to 200 characters, and a blank body gives null.
     */
    private fun effectiveTitle(): String? {
        val title = _ui.value.title.trim()
        if (title.isNotEmpty()) return title.take(200)
        val body = DiaryBody.plainText(_ui.value.blocks).trim()
        if (body.isEmpty()) return null
        return body.substringBefore('\n').trim().take(200).ifEmpty { null }
    }

    fun onTitle(t: String) {
        // Newlines are stripped, so pasted multi-line text becomes one line, and an edit that only
        // adds a newline is ignored.
        val title = t.replace("\n", "")
        if (title == _ui.value.title) return
        val editedAt = contentTimestampNow()
        sessionEditedAt = editedAt
        contentVersion++
        hintRevealJob?.cancel()
        _ui.value = _ui.value.copy(title = title, guideUI = GuideUI.None, createdAt = editedAt)
        // Title edits persist and draft but do not trigger semantic scheduling, since clarity is
        // computed from the body alone.
        persistCurrentBody(); scheduleDraft()
    }

    fun onBlockText(id: String, text: String) {
        // Only text blocks with non-null text are edited; an unknown id or image block returns
        // without bumping the version.
        val before = _ui.value.blocks.firstOrNull { it.id == id } as? DiaryBlock.Text ?: return
        val oldText = before.text ?: return
        if (text == oldText) return
        val editedAt = contentTimestampNow()
        sessionEditedAt = editedAt
        contentVersion++
        hintRevealJob?.cancel()
        // ANY_EDIT unlocks on the first keystroke. CONTENT_RESCAN keeps both lock and notice until
        // adoptSemanticResult sees an unlocked evaluation; other conditions just clear the notice.
        val releaseSafety = _ui.value.mirrorLockedBySafety && _ui.value.safetyUnlockCondition == SafetyUnlockCondition.ANY_EDIT
        val rescanSafety = _ui.value.mirrorLockedBySafety && _ui.value.safetyUnlockCondition == SafetyUnlockCondition.CONTENT_RESCAN
        _ui.value = _ui.value.copy(
            blocks = _ui.value.blocks.map { if (it.id == id && it is DiaryBlock.Text) it.copy(text = text) else it },
            guideUI = GuideUI.None,
            mirrorLockedBySafety = if (releaseSafety) false else _ui.value.mirrorLockedBySafety,
            safetyNoticeText = if (rescanSafety) _ui.value.safetyNoticeText else null,
            createdAt = editedAt,
        )
        // The local write happens before drafting, so the body store always holds the version
        // about to be sent.
        persistCurrentBody()
        applyTextSnapshot()
        scheduleDraft()
        // 每跨过一个 150 有效字的档位时强制语义刷新
        val chars = effectiveCharCount(DiaryBody.plainText(_ui.value.blocks))
        val bucket = chars / 150
        // Example: going from 149 to 150 characters moves from step 0 to 1 and forces a request.
        // Deleting lowers the step, so crossing back up forces again.
        val crossedAnchor = bucket > anchorBucket
        anchorBucket = bucket
        // Deleting text lowers the baseline. For example, from 200 down to 120 characters, 170 are
        // then needed for a normal request.
        lastSemanticChars = minOf(lastSemanticChars, chars)
        scheduleSemantic(crossedAnchor)
    }

    // ——— IME 组合追踪：组合结束后立即应用快照 ———
    fun onImeCompositionChanged(composing: Boolean) {
        if (imeComposing == composing) return
        imeComposing = composing
        // Clarity updates skipped during composition are caught up once it ends.
        if (!composing) applyTextSnapshot() // 组合结束立即应用快照
    }

    // ——— 块结构变更：记录编辑时间，持久化 + 草稿 ———
    private fun recordStructuralEdit() {
        // Used for image insertion, upload completion and block removal; unlike text edits it does
        // not schedule semantic work.
        val editedAt = contentTimestampNow()
        sessionEditedAt = editedAt
        contentVersion++
        hintRevealJob?.cancel()
        _ui.value = _ui.value.copy(guideUI = GuideUI.None, createdAt = editedAt)
        persistCurrentBody(); scheduleDraft()
    }
    /**
     * Focusing a block schedules a draft even without edits; fireDraft's version-and-hash check
     * then drops it if nothing changed.
     */
    fun onBlockFocused(id: String) { _ui.value = _ui.value.copy(focusedBlockId = id); applyTextSnapshot(); scheduleDraft() }
    fun consumePendingFocus() { _ui.value = _ui.value.copy(pendingFocusBlockId = null, pendingFocusOffset = null) } // 清空待处理的焦点请求

    // ——— 内联图 ———
    /** 只解码边界读尺寸（inJustDecodeBounds）+ EXIF 旋转，算宽高比；失败返 null。 */
    private fun imageAspectRatio(uri: Uri): Float? = runCatching {
        // Only the bounds are decoded, so no bitmap is allocated; the stream is opened a second
        // time for EXIF.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return@runCatching null
        val rotated = context.contentResolver.openInputStream(uri)?.use {
            val o = ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
            // EXIF orientations 5 to 8 turn the picture a quarter-turn, so width and height are
            // swapped in the ratio.
            o == 5 || o == 6 || o == 7 || o == 8
        } ?: false
        // Example: a 4000x3000 image with orientation 6 gives 0.75, not 1.33. Any failure or
        // non-finite result yields null.
        if (rotated) opts.outHeight.toFloat() / opts.outWidth else opts.outWidth.toFloat() / opts.outHeight
    }.getOrNull()?.takeIf { it > 0f && !it.isInfinite() && !it.isNaN() }

    /** 回填图片真实宽高比（仅在该图尚无比例时写入 block）。 */
    fun onImageRatio(id: String, ratio: Float) {
        if (ratio <= 0f || ratio.isInfinite() || ratio.isNaN()) return
        val b = _ui.value.blocks.firstOrNull { it.id == id } as? DiaryBlock.Image ?: return
        // A ratio already present is kept, so later layout reports cannot change an image's shape.
        if (b.ratio != null) return
        _ui.value = _ui.value.copy(blocks = _ui.value.blocks.map {
            if (it.id == id) b.copy(ratio = ratio) else it
        })
    }

    /** 选图：在焦点块下方插入 image + 续接空 text；即刻记录编辑并后台上传。 */
    fun addImage(uri: Uri) {
        val image = DiaryBlock.Image(local = uri, ratio = imageAspectRatio(uri)) // 选图时读取宽高比
        val cursor = DiaryBlock.Text(text = "")
        val list = _ui.value.blocks
        // 焦点块下方插入；无焦点回退文末。
        val at = _ui.value.focusedBlockId?.let { fid -> list.indexOfFirst { it.id == fid }.takeIf { it >= 0 }?.plus(1) } ?: list.size
        val inserted = list.toMutableList().apply { add(at, image); add(at + 1, cursor) }
        _ui.value = _ui.value.copy(blocks = inserted, focusedBlockId = cursor.id, pendingFocusBlockId = cursor.id) // 焦点跟进新空 text
        recordStructuralEdit()           // 选图即记录编辑
        viewModelScope.launch {          // 后台上传，key 就绪后回填并记录编辑
            // Unreadable files or failed uploads leave the block with only its local uri, without
            // reporting an error.
            val data = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@launch
            val key = runCatching { upload.uploadImage(data, "private").key }.getOrNull() ?: return@launch
            // The key is matched by the image's id, so it lands on the right block even if blocks
            // moved during the upload; a removed block is simply not found.
            _ui.value = _ui.value.copy(blocks = _ui.value.blocks.map {
                if (it.id == image.id && it is DiaryBlock.Image) it.copy(key = key) else it
            })
            // Recording a second edit bumps the version, so the body with the uploaded key is
            // persisted and drafted.
            recordStructuralEdit()
        }
    }

    /** 在块开头退格：删除前一个非文本块，并合并两侧相邻的文本块。 */
    fun handleBackspaceAtStart(id: String) {
        var focusId = id
        val blocks = _ui.value.blocks.toMutableList()
        val idx = blocks.indexOfFirst { it.id == id }
        // Backspace in the first block, or in an unknown block, does nothing. A text block before
        // the current one is also left alone.
        if (idx <= 0) return
        val prev = idx - 1
        if (!blocks[prev].isText) {
            blocks.removeAt(prev)
            // idx-1 现在指向原 idx 位置的继任
            val currentIdx = idx - 2
            var newFocusOffset: Int? = null
            if (currentIdx >= 0 &&
                blocks[currentIdx] is DiaryBlock.Text && blocks[prev] is DiaryBlock.Text
            ) {
                val cur = blocks[currentIdx] as DiaryBlock.Text
                val older = blocks[prev] as DiaryBlock.Text
                // Example: "Hello" and "world" merge to "Hello\nworld" with the cursor at 6, the
                // start of "world". If either is empty, no newline is added and the cursor goes to
                // the end.
                val mergedText = if (cur.text.isEmpty()) older.text
                else if (older.text.isEmpty()) cur.text
                else "${cur.text}\n${older.text}"
                blocks[currentIdx] = cur.copy(text = mergedText)
                blocks.removeAt(prev)
                focusId = cur.id
                newFocusOffset =
                    if (cur.text.isNotEmpty() && older.text.isNotEmpty()) cur.text.length + 1
                    else mergedText.length
            }
            _ui.value = _ui.value.copy(
                blocks = blocks,
                focusedBlockId = focusId,
                pendingFocusBlockId = focusId,
                pendingFocusOffset = newFocusOffset,
            )
            recordStructuralEdit()
        }
    }

    /** 将当前正文写入本地正文存储 */
    private fun persistCurrentBody() {
        // Without a positive id the write is keyed by clientToken, so a diary still being created
        // keeps its local body; localRevision is the current contentVersion.
        val text = DiaryBody.plainText(_ui.value.blocks)
        val rich = DiaryBody.encodeRich(_ui.value.blocks)
        repo.bodyStore.write(
            diaryId = _ui.value.diaryId?.takeIf { it > 0 }, clientToken = clientToken,
            folderId = folderId,
            title = effectiveTitle(),
            content = text, contentRich = rich, localRevision = contentVersion,
        )
    }

    /** 写作期间调度 300ms 草稿落库 */
    private fun scheduleDraft() {
        // Deleting, read-only or blank bodies never draft.
        if (deleting || _ui.value.isReadOnly) return
        val text = DiaryBody.plainText(_ui.value.blocks)
        if (text.isBlank()) return
        val chars = effectiveCharCount(text)
        val versionDelta = contentVersion - lastDraftedVersion
        val charDelta = abs(chars - lastDraftedChars)
        // Example: last drafted at version 10 with 400 characters; at version 30, or at 500
        // characters, a draft fires immediately. The 300 ms debounce still runs but is
        // deduplicated when nothing changed.
        if (versionDelta >= 20 || charDelta >= 100) {
            viewModelScope.launch { fireDraft(contentVersion) }
        }
        draftJob?.cancel()
        // The version is captured now, so the delayed draft carries the version it was scheduled
        // for.
        val ver = contentVersion
        draftJob = viewModelScope.launch {
            delay(300)
            fireDraft(ver)
        }
    }

    /** 语义门槛 50 有效字，force 时绕过。 */
    private fun scheduleSemantic(force: Boolean) {
        // Cancelled first, so read-only, deleted or blank states also stop any pending request.
        companionJob?.cancel()
        if (deleting) return
        if (_ui.value.isReadOnly) return
        val text = DiaryBody.plainText(_ui.value.blocks)
        if (text.isBlank()) return
        val chars = effectiveCharCount(text)
        // Example: baseline 120, current 165 is only 45 more and is skipped unless an anchor was
        // crossed.
        if (!force && chars - lastSemanticChars < 50) return
        companionJob = viewModelScope.launch { scheduleSemanticDelay(force) }
    }

    internal suspend fun fireDraft(
        contentVersionSnap: Long,
        forceActive: Boolean = false,
    ) {
        // Drafts pause during saves and deletion; those paths send their own final write.
        if (saving || deleting) return
        if (_ui.value.isReadOnly) return
        val text = DiaryBody.plainText(_ui.value.blocks).also { if (it.isBlank()) return }
        val hash = text.hashCode()
        // 去重：同版本同 hash 不重复发
        if (!forceActive &&
            contentVersionSnap == lastSentDraftVersion && hash == lastSentDraftHash
        ) return
        // Dedup memory is updated before the request, so a retry of the same text at the same
        // version needs forceActive.
        lastSentDraftVersion = contentVersionSnap
        lastSentDraftHash = hash
        val rich = DiaryBody.encodeRich(_ui.value.blocks)
        val title = effectiveTitle()
        lastDraftedVersion = contentVersionSnap
        lastDraftedChars = effectiveCharCount(text)
        val diaryId = _ui.value.diaryId?.takeIf { it > 0 }
        // Without a real id the draft turns into the shared one-time create, and this call waits
        // for it.
        if (diaryId == null) {
            // 尚无 diaryId：一次性创建
            val deferred = createDiaryOnce(text, rich, title)
            deferred.await()
            return
        }
        runCatching {
            repo.draft(
                content = text, diaryId = diaryId, folderId = folderId,
                title = title, contentRich = rich,
                contentVersion = contentVersionSnap, clientToken = clientToken,
            )
        }.onSuccess { result ->
            adoptDraftDisplay(result, contentVersionSnap)
            // stale_write 自愈：追平服务端版本后补发一次草稿（最多 3 次）
            if (result.staleWrite == true) {
                // Example: the server holds version 42 while the local version is 40, so the local
                // version jumps to 43, is persisted, and is resent. If the server is behind, the
                // current version is resent unchanged.
                val serverVer = result.storedContentVersion
                if (serverVer != null && staleHealRetries < 3) {
                    staleHealRetries++
                    if (serverVer >= contentVersion) {
                        contentVersion = serverVer + 1
                        persistCurrentBody()
                    }
                    fireDraft(contentVersion, forceActive = true)
                }
                return
            }
            // A diary the server reports as deleted is not written back into the list cache.
            if (result.deleted == true) return
            staleHealRetries = 0
            upsertDiaryListCache(diaryId, text, _ui.value.title, rich)
        }
    }

    /** 将草稿结果应用到界面状态。 */
    private fun adoptDraftDisplay(result: CompanionResult, requestVersion: Long) {
        // 服务端分配了 diaryId → 回写
        val resultDiaryId = result.diaryId ?: _ui.value.diaryId
        // The companion is cached and the timestamp reconciled even for stale or outdated results,
        // before the display guards below.
        if (resultDiaryId != null && resultDiaryId > 0) {
            _ui.value = _ui.value.copy(diaryId = resultDiaryId)
            repo.cache.saveCompanion(result, resultDiaryId)
            reconcileContentTimestamp(result, resultDiaryId)
        }
        // stale_write 时不应用展示
        if (result.staleWrite == true) return
        // 版本守卫：只应用最新版本的展示，输入法合成中不应用
        if (requestVersion != contentVersion) return
        if (imeComposing) return
        // 汇展示到状态
        adoptSemanticSnapshot(result)
        applyTextSnapshot()
        _ui.value = _ui.value.copy(
            canOpenMirror = result.canOpen,
            mirrorButtonText = result.buttonText ?: _ui.value.mirrorButtonText,
            companionSafetyLocked = result.safetyLocked,
        )
        // 语义请求进行中时不展示提示
        if (semanticService.isInFlight(resultDiaryId, clientToken)) return
        presentHint(result.grayHint, requestVersion)
    }

    /** 发起页内语义请求，并显示思考中状态。 */
    internal fun fireCompanion() {
        // Saving, read-only, deleting and blank bodies never request.
        if (saving) return
        if (_ui.value.isReadOnly) return
        if (deleting) return
        val text = DiaryBody.plainText(_ui.value.blocks)
        if (text.isBlank()) return
        val rich = DiaryBody.encodeRich(_ui.value.blocks)
        val title = effectiveTitle()
        val diaryId = _ui.value.diaryId?.takeIf { it > 0 }
        // Without an id, creation is started or joined, and its deferred goes to the service so
        // the request can wait for the id.
        val deferred = if (diaryId == null) createDiaryOnce(text, rich, title) else null
        // A refused request clears the thinking dots so they cannot stay on screen.
        if (!semanticService.request(diaryId, clientToken, deferred, text, folderId, title, MirrorSemanticService.Reason.IN_PAGE)) {
            if (_ui.value.guideUI is GuideUI.Thinking) {
                _ui.value = _ui.value.copy(guideUI = GuideUI.None)
            }
            return
        }
        lastSemanticChars = effectiveCharCount(text)
        hintRevealJob?.cancel()
        // The ticket given to the timeout job is unique to this request, because init and each
        // request increment semanticTicket.
        val ticket = ++semanticTicket
        _ui.value = _ui.value.copy(guideUI = GuideUI.Thinking)
        semanticUiTimeoutJob?.cancel()
        semanticUiTimeoutJob = viewModelScope.launch { awaitSemanticUiTimeout(this@DiaryWriteViewModel, ticket) }
    }

    /** 把当前内容写入本地列表缓存和详情缓存；标题为空时取正文第一行。 */
    internal fun upsertDiaryListCache(
        diaryId: Long,
        body: String,
        title: String,
        contentRich: String?,
        contentTimestamp: String? = null,
    ) {
        val folderId = this.folderId
        // A blank title falls back to the body's first line, cut to 200 characters.
        val listTitle = (if (title.isBlank()) body.substringBefore('\n').trim() else title).take(200)
        val now = Date()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
        // The existing list item supplies date, status and report fields, so this update does not
        // reset them.
        val existing = repo.cache.loadDiaries(folderId)?.find { item -> item.id == diaryId }
        val companion = repo.cache.loadCompanion(diaryId)
        val companionPercent = companion?.mirrorClarityPercent ?: 0

        val dto = DiaryDTO(
            id = diaryId,
            folderId = folderId,
            title = listTitle,
            diaryDate = existing?.diaryDate ?: today,
            content = body,
            contentRich = contentRich,
            charCount = existing?.charCount,
            status = existing?.status,
            complete = if (companion?.canOpen == true) 1 else existing?.complete,
            mirrorUsed = existing?.mirrorUsed,
            mirrorReport = existing?.mirrorReport,
            mirrorClarityPercent = maxOf(existing?.mirrorClarityPercent ?: 0, companionPercent),
            createdAt = existing?.createdAt ?: nowStr,
            updatedAt = existing?.updatedAt,
            contentUpdatedAt = repo.cache.latestTimestamp(existing?.contentUpdatedAt, contentTimestamp),
            contentVersion = contentVersion,
            mirrorStage = if (companion?.canOpen == true || companionPercent >= 50) "ready" else existing?.mirrorStage,
        )
        // Both the folder list and the detail cache get the same entry.
        repo.cache.upsertDiary(dto, folderId)
        repo.cache.saveDiaryDetail(dto)
        Log.d("DiaryWriteVM", "💾 upsertDiaryListCache diaryId=$diaryId bodyLen=${body.length}")
    }

    fun dismissSafetyPopup() {
        _ui.value = _ui.value.copy(showSafetyPopup = false)
    }

    fun setReadOnly(readOnly: Boolean) {
        if (_ui.value.isReadOnly == readOnly) return
        // Switching mode also clears guidance, so no hint remains on a read-only page.
        _ui.value = _ui.value.copy(isReadOnly = readOnly, guideUI = GuideUI.None)
    }

    fun displayMirrorProgress(): Float {
        val p = _ui.value.clarityPercent / 100f
        // Example: clarity 73 shows 0.73, but a safety block shows 0 while guidance progress still
        // shows 0.73.
        return if (_ui.value.safetyBlocksMirror) 0f else p
    }

    fun displayGuidanceProgress(): Float {
        return _ui.value.clarityPercent / 100f
    }

    /**
     * 离开写作页前兜底：自上次评估以来有效字数增加达到 50 时，触发一次语义评估。
     */
    internal fun flushSemanticOnDeparture(
        content: String,
        diaryId: Long,
        title: String?,
        rich: String?,
    ) {
        val currentChars = effectiveCharCount(content)
        // Example: baseline 200 and 240 characters at departure is below 50, so nothing is sent.
        if (currentChars - lastSemanticChars < 50) return
        val requested = semanticService.request(
            diaryId = diaryId,
            clientToken = clientToken,
            createTask = null,
            content = content,
            folderId = folderId,
            title = title,
            reason = MirrorSemanticService.Reason.DEPARTURE,
        )
        // Baseline moves only if the service accepted the request.
        if (requested) lastSemanticChars = currentChars
    }

    fun saveThenBack(
        onSaved: (String, String, String?, Long?, String?) -> Unit,
        onCreated: (Long, Long) -> Unit,
        onBack: () -> Unit,
    ) {
        // A second back press during a save just navigates, leaving the first save running.
        if (saving) {
            onBack()
            return
        }
        val content = DiaryBody.plainText(_ui.value.blocks)
        val richContent = DiaryBody.encodeRich(_ui.value.blocks)
        val rawTitle = _ui.value.title
        val titleOrNull = effectiveTitle()
        val title = titleOrNull.orEmpty()
        val folderId = this.folderId

        // A blank text-only diary is abandoned without saving, while a diary holding an image
        // still saves.
        if (content.isBlank() && rawTitle.isBlank() && _ui.value.blocks.all { it.isText }) {
            onBack()
            return
        }

        val diaryId = _ui.value.diaryId
        val titleUnchangedBeforeSave = title == initialTitle.trim()
        val contentUnchangedBeforeSave = content == initialContent
        val richUnchangedBeforeSave = richContent == initialRich
        // An existing diary whose title, body and rich content all match the baselines leaves
        // without any write.
        if (diaryId != null && diaryId > 0 && titleUnchangedBeforeSave && contentUnchangedBeforeSave && richUnchangedBeforeSave) {
            onBack()
            return
        }

        // Pending draft and semantic work is cancelled, so only the final save below writes.
        saving = true
        companionJob?.cancel()
        draftJob?.cancel()
        val localTimestamp = localContentTimestamp(
            textChanged = !titleUnchangedBeforeSave || !contentUnchangedBeforeSave,
        )
        Log.d("DiaryWriteVM", "💾 saveThenBack diaryId=$diaryId titleLen=${rawTitle.length} bodyLen=${content.length}")

        // For an existing diary, the cache and caller are updated before navigation, and the
        // server write follows in the background.
        if (diaryId != null && diaryId > 0) {
            // 点击返回保存时，立即把内存中最新的文字刷写到本地缓存里
            upsertDiaryListCache(diaryId, content, title, richContent, localTimestamp)
            onSaved(title, content, richContent, diaryId, localTimestamp)
            onBack()
            viewModelScope.launch {
                try {
                    val result = repo.draft(
                        content = content,
                        diaryId = diaryId,
                        folderId = folderId,
                        title = titleOrNull,
                        contentRich = richContent,
                        contentVersion = contentVersion
                    )
                    // A result without an id keeps the current one; saving is released even when
                    // the write fails.
                    _ui.value = _ui.value.copy(diaryId = result.diaryId ?: _ui.value.diaryId)

                    // 把返回结果存入本地缓存
                    repo.cache.saveCompanion(result, diaryId)

                    reconcileContentTimestamp(result, diaryId)
                    // Departure evaluation runs only after the final draft succeeds.
                    flushSemanticOnDeparture(content, diaryId, titleOrNull, richContent)
                } catch (e: Exception) {
                    Log.e("DiaryWriteVM", "saveThenBack 已有日记落库失败: ${e.message}", e)
                }
                saving = false
            }
            return
        }

        // 新日记：先用临时负数 id 写入本地缓存，再异步创建
        sessionTempId = diaryId?.takeIf { it < 0 } ?: -(System.currentTimeMillis() / 1000)
        Log.d("DiaryWriteVM", "💾 saveThenBack 新建日记 tempId=$sessionTempId")

        val localTempId = sessionTempId!!
        val existing = repo.cache.loadDiaries(folderId).orEmpty()
            .find { item -> item.id == localTempId }

        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

        repo.cache.upsertDiary(
            DiaryDTO(
                id = localTempId, folderId = folderId, title = title, diaryDate = existing?.diaryDate,
                content = content, contentRich = richContent,
                createdAt = existing?.createdAt ?: nowStr, updatedAt = existing?.updatedAt,
                contentUpdatedAt = repo.cache.latestTimestamp(
                    existing?.contentUpdatedAt,
                    localTimestamp,
                ) ?: nowStr,
            ),
            folderId
        )

        // Recorded before createDiaryOnce, which would otherwise always make this true.
        val isSavingPendingAlready = creatingDeferred != null
        val deferred = createDiaryOnce(content, richContent, titleOrNull)
        // Registering lets a later init of this placeholder find the token and in-flight deferred.
        diaryCreateStore.registerCreate(localTempId, clientToken, deferred)
        Log.d("DiaryWriteVM", "💾 saveThenBack 已注册 DiaryCreateStore tempId=$localTempId")

        // The caller gets the temporary id at once; onCreated is handed to the completion step,
        // which waits for the real id.
        onSaved(title, content, richContent, localTempId, localTimestamp)
        onBack()

        viewModelScope.launch {
            completeSaveThenBack(
                deferred,
                localTempId,
                isSavingPendingAlready,
                content,
                titleOrNull,
                richContent,
                onCreated,
                folderId,
                existing,
                nowStr,
                localTimestamp,
                title,
            )
        }
    }

    fun saveDiary() {
        if (saving || deleting) return

        val content = DiaryBody.plainText(_ui.value.blocks)
        val rawTitle = _ui.value.title
        val title = effectiveTitle()
        // Any non-text block counts, so an image-only diary can be saved.
        val hasDrawing = _ui.value.blocks.any { !it.isText }

        if (content.isBlank() && rawTitle.isBlank() && !hasDrawing) return

        val diaryId = _ui.value.diaryId
        val titleUnchangedBeforeSave = title.orEmpty() == initialTitle.trim()
        val contentUnchangedBeforeSave = content == initialContent
        val richUnchangedBeforeSave = DiaryBody.encodeRich(_ui.value.blocks) == initialRich

        // An unchanged existing diary is not saved again.
        if (diaryId != null && diaryId > 0 && contentUnchangedBeforeSave && titleUnchangedBeforeSave && richUnchangedBeforeSave) return

        saving = true
        val localTimestamp = localContentTimestamp(
            textChanged = !titleUnchangedBeforeSave || !contentUnchangedBeforeSave,
        )
        Log.d("DiaryWriteVM", "💾 saveDiary diaryId=$diaryId")

        viewModelScope.launch {
            // Once started, the save keeps running even when the view model's scope is cancelled
            // on leaving the screen.
            withContext(NonCancellable) {
                saveDiaryDetails(this@DiaryWriteViewModel, diaryId, content, title, localTimestamp)
            }
        }
    }

    /* ------- delete ------- */

    fun deleteCurrent(onDeleteId: (Long) -> Unit) {
        // 用户删除意图：置 deleting，取消写 draft/写伴生协程
        deleting = true
        companionJob?.cancel(); companionJob = null
        draftJob?.cancel(); draftJob = null
        // Marking the diary deleted first stops drafts and saves, and cancelling the jobs removes
        // pending writes.
        val current = _ui.value.diaryId
        // 即刻 tombstone
        if (current != null && current > 0) repo.cache.addPendingDelete(current)
        // 创建中删除：记录其令牌
        if (current == null && creatingDeferred != null) {
            // While a create is in flight, the token is recorded so the diary can be recognised
            // once it exists.
            clientToken?.let { repo.cache.addPendingDeleteToken(it) }
        }
        // 按 id/token 双 key 移除正文
        repo.bodyStore.remove(current?.takeIf { it > 0 }, clientToken)
        if (current == null) {
            // 无 id：建库在途时按令牌软删
            val token = clientToken
            if (token != null && creatingDeferred != null) {
                Log.d(TAG, "🗑 deleteCurrent 建库在途按令牌软删")
                viewModelScope.launch {
                    runCatching { repo.deleteDiaryByToken(token) }
                        .onFailure { Log.e(TAG, "deleteCurrent 令牌软删失败: ${it.message}", it) }
                }
            }
            // Without any id the caller is not notified, because there is nothing to delete by id.
            return
        }
        // 交由调用方回调处理删除
        onDeleteId(current)
    }

    /* ------- AI 镜像反馈 ------- */

    /** 拉镜像简报 DTO。 */
    suspend fun fetchMirrorReportDto(diaryId: Long): MirrorReportDTO =
        repo.mirrorReport(diaryId)

    /** 提交 AI 镜像反馈：立即本地标已评，后台协程上报远端。
     *  有 id 时返回 true，无 id 返回 false。 */
    fun submitMirrorFeedback(diaryId: Long?, reaction: String, feelingText: String?): Boolean {
        if (diaryId == null) return false
        // Marked done locally before the request, so the UI reflects it even when the remote call
        // returns false.
        repo.cache.markMirrorFeedbackDone(diaryId)
        viewModelScope.launch {
            val ok = repo.mirrorFeedback(diaryId, reaction, feelingText)
            if (!ok) Log.w(TAG, "mirrorFeedback($diaryId) 远端提交失败，本地已保留已评价状态")
        }
        return true
    }

    /** 是否已提交镜像反馈（读本地缓存 [repo.cache.hasMirrorFeedback]）；无 id 为 false。 */
    fun isMirrorFeedbackDone(diaryId: Long?): Boolean =
        if (diaryId != null) repo.cache.hasMirrorFeedback(diaryId) else false
}
