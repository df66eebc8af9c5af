package com.torsabex.emonote.feature.diary

import android.content.Context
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
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.semanticSnapshot
import com.torsabex.emonote.feature.service.data.CsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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

        fun effectiveCharCount(text: String): Int {
            return MirrorClarityAssembler.effectiveCharCount(text)
        }
    }

    private var sessionTempId: Long? = null
    private var sessionEditedAt: String? = null
    private var clientToken: String? = null

    private var folderId: Long? = null

    private var anchorBucket: Int = 0

    private var companionJob: Job? = null
    private var draftJob: Job? = null
    private var hintRevealJob: Job? = null
    private var semanticUiTimeoutJob: Job? = null
    private var imeComposing = false
    private var initialRich: String? = null
    private var lastDraftedChars = 0
    private var lastDraftedVersion = 0L
    private var lastSemanticChars = 0
    private var lastSentDraftHash: Int? = null
    private var lastSentDraftVersion: Long? = null
    private var passiveSafetyPopupShown = false
    private var semanticSnapshot: MirrorSemanticSnapshot? = null
    private var staleHealRetries = 0

    internal var creatingDeferred: CompletableDeferred<Long>? = null
    internal var saving = false
    private var deleting = false
    internal var contentVersion = 0L
    internal var semanticTicket = 0L
    private var initialTitle: String = ""
    private var initialContent: String = ""
    private var lastBroadcastClarity: Int? = null
    private var lastBroadcastCanOpen: Boolean? = null
    private val _ui = MutableStateFlow(DiaryWriteUiState())
    val ui: StateFlow<DiaryWriteUiState> = _ui.asStateFlow()
    private val _mirrorQuotaCount = MutableStateFlow(0)
    val mirrorQuotaCount: StateFlow<Int> = _mirrorQuotaCount.asStateFlow()

    init {
        // Mirror 配额由 DataInvalidated(MIRROR_QUOTA) 驱动：payload 带 total 时直接采用，否则重新拉取。
        collectDataInvalidated(viewModelScope, DataDomain.MIRROR_QUOTA) { event ->
            val total = event.payload["total"] as? Number
            // Negative totals in the payload are clamped to 0; a non-numeric or missing total
            // falls back to fetching.
            if (total != null) _mirrorQuotaCount.value = total.toInt().coerceAtLeast(0)
            else loadMirrorQuota()
        }
        // VM 创建即拉一次、确保 UI 首帧能读到正确值。
        viewModelScope.launch { loadMirrorQuota() }

        // 身份核验状态：启动时刷新一次，之后由 DataInvalidated(IDENTITY) 推送失效。
        if (BuildConfig.ENABLE_IDENTITY_VERIFICATION) {
            viewModelScope.launch { refreshIdentityStatus() }
            collectDataInvalidated(viewModelScope, DataDomain.IDENTITY) { refreshIdentityStatus() }
        }

        // UI 状态变化时广播日记清晰度与可打开状态。
        viewModelScope.launch {
            // Every _ui emission reaches here, including ones that only change the guide, so
            // broadcastDiaryState's throttle is what keeps DIARY events from flooding.
            _ui.collect { state -> broadcastDiaryState(state.initialDiaryId, state.clarityPercent, state.canOpenInsight) }
        }

        // 语义分析结算结果。
        viewModelScope.launch {
            semanticService.settled.collect { settled -> onSemanticSettled(settled) }
        }
    }

    private fun applyTextSnapshot() {
        // While the IME is composing, the plain text is mid-edit, so the score is left unchanged
        // until composition ends.
        if (imeComposing) return
        val result = MirrorClarityAssembler.assemble(DiaryBody.plainText(_ui.value.blocks), semanticSnapshot)
        // Only writes when the score differs, avoiding a redundant StateFlow emission and another
        // pass through the broadcast collector.
        if (result.score != _ui.value.clarityPercent) {
            _ui.value = _ui.value.copy(clarityPercent = result.score)
        }
    }

    /// 只接受比当前持有版本更新的语义快照；采用后重新计算清晰度。
    private fun adoptSemanticSnapshot(result: CompanionResult, preferred: MirrorSemanticSnapshot? = null): Boolean {
        val snapshot = preferred ?: result.semanticSnapshot() ?: return false
        // A snapshot replaces the held one only if its semanticVersion is strictly higher; with
        // none held the floor is 0, so a snapshot at version 0 or below is never adopted. Returns
        // false when nothing was adopted, so callers can tell a stale or missing snapshot from an
        // accepted one.
        if (snapshot.semanticVersion <= (semanticSnapshot?.semanticVersion ?: 0L)) return false
        semanticSnapshot = snapshot
        applyTextSnapshot()
        return true
    }

    /// 把当前写入会话的 `initialDiaryId` + `clarityPercent` + 可打开状态广播到 [DataDomain.DIARY]。
    /// `diaryId` 为 null 或 ≤0 时不广播。非 force 时，可打开状态不变且 clarity 变化幅度 <5 则跳过。
    private fun broadcastDiaryState(diaryId: Long?, clarity: Int, canOpenInsight: Boolean, force: Boolean = false) {
        // Drafts without a server id (null or 0 and below) have nothing to key the event on, so
        // nothing is posted.
        val id = diaryId?.takeIf { it > 0L } ?: return
        if (!force) {
            val lastClarity = lastBroadcastClarity
            // Throttle: skip unless canOpen changed or clarity moved by 5 or more since the last
            // broadcast, e.g. last 40 then 44 is skipped, 45 is posted. The first call always
            // posts because lastBroadcastClarity starts null.
            if (lastClarity != null && lastBroadcastCanOpen == canOpenInsight && abs(clarity - lastClarity) < 5) return
        }
        // The last-broadcast values are recorded only when a post actually happens, so small
        // drifts accumulate against the last posted value rather than the previous state.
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

    private fun presentHint(text: String?, version: Long) {
        // 取消上一次的展示任务；有提示时先进入思考态，再由后台任务按版本收尾。
        hintRevealJob?.cancel()
        if (!text.isNullOrEmpty()) {
            _ui.value = _ui.value.copy(
                guide = GuideUI.Thinking,
            )
            hintRevealJob = viewModelScope.launch {
                delay(HomeViewModel.BANNER_READING_MS)
                // 内容版本已变化时不再改动引导状态。
                if (contentVersion == version) {
                    _ui.value = _ui.value.copy(guide = GuideUI.None)
                }
            }
        } else {
            _ui.value = _ui.value.copy(guide = GuideUI.None)
        }
    }

}
