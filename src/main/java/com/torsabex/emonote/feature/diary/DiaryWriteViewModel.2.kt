package com.torsabex.emonote.feature.diary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.core.identity.IdentityRepository
import com.torsabex.emonote.core.identity.MinorProtectionRepository
import com.torsabex.emonote.feature.diary.data.CompanionResult
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.MirrorSafetyBlock
import com.torsabex.emonote.feature.diary.data.SafetyPopupAction
import com.torsabex.emonote.feature.diary.data.SafetyUnlockCondition
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DiaryWriteViewModel(
    internal val repo: DiaryRepository,
    private val identityRepo: IdentityRepository,
    private val minorProtectionRepo: MinorProtectionRepository,
) : ViewModel() {

    // 内容版本号：随提示一同传给 presentHint。
    internal var contentVersion = 0L

    private var hintRevealJob: Job? = null

    // 语义镜像服务：给出评估结果对应的快照。
    private val semanticService = MirrorSemanticService(repo, scope = viewModelScope)

    // 上一次语义评估时的有效正文字数基准。
    private var lastSemanticChars = 0

    // 被动安全弹窗在本次写作中只触发一次。
    private var passiveSafetyPopupShown = false

    internal val _ui = MutableStateFlow(DiaryWriteUiState())

    companion object {
        fun effectiveCharCount(text: String): Int = MirrorClarityAssembler.effectiveCharCount(text)
    }

    // 采纳一次语义评估结果。成功/空评估才落 UI；失败或 stale 结果不动已有镜像，
    // 只把仍在显示的省略号收掉。被动安全弹窗仅触发一次。
    internal fun adoptSemanticResult(
        result: CompanionResult?,
        settlement: MirrorSemanticService.Settlement,
    ) {
        // A null result or a FAILED/STALE settlement leaves the mirror, lock and popup state
        // untouched; only a Thinking guide is cleared so the ellipsis cannot stay on screen.
        if (result == null || settlement == MirrorSemanticService.Settlement.FAILED ||
            settlement == MirrorSemanticService.Settlement.STALE
        ) {
            // 不更新镜像，但思考中的省略号要复位，否则永远不熄灭。
            if (_ui.value.guideUI is GuideUI.Thinking) {
                _ui.value = _ui.value.copy(guideUI = GuideUI.None)
            }
            return
        }
        val hint = result.grayHint
        // 结果到达时仍在显示省略号：直接以灰标替换，不走逐字揭示。
        val wasRevealing = _ui.value.guideUI is GuideUI.Thinking
        // The passive safety popup fires at most once per ViewModel, and an already showing popup
        // is never turned off here.
        val popup = result.shouldShowSafetyPopup == true && !passiveSafetyPopupShown
        if (popup) passiveSafetyPopupShown = true
        _ui.value = _ui.value.copy(
            canOpen = result.canOpen,
            mirrorButtonText = result.buttonText ?: _ui.value.mirrorButtonText,
            showSafetyPopup = _ui.value.showSafetyPopup || popup,
            diaryId = result.diaryId ?: _ui.value.diaryId,
            safetyLocked = result.safetyLocked,
            // 未再命中安全锁且解锁条件为正文复扫时，解除镜像锁；否则保持原状。
            mirrorLockedBySafety = if (!result.safetyLocked &&
                _ui.value.safetyUnlockCondition == SafetyUnlockCondition.CONTENT_RESCAN
            ) false else _ui.value.mirrorLockedBySafety,
        )
        // Runs only when the result names a diary.
        result.diaryId?.let { reconcileContentTimestamp(result, it) }
        when (settlement) {
            // NEW_SNAPSHOT：采纳该日记的最新快照。
            MirrorSemanticService.Settlement.NEW_SNAPSHOT -> {
                // Falls back to the id already in the UI state, which the copy above has just
                // updated when the result carries one.
                val diaryId = result.diaryId ?: _ui.value.diaryId
                adoptSemanticSnapshot(result, semanticService.snapshot(diaryId))
            }
            // EMPTY_EVALUATION：按当前正文字数重置基准值（减 50，下限 0）。
            MirrorSemanticService.Settlement.EMPTY_EVALUATION -> {
                // Rebases the semantic baseline 50 characters below the current length, floored at
                // 0: 120 effective characters give 70, and 30 give 0.
                lastSemanticChars = effectiveCharCount(DiaryBody.plainText(_ui.value.blocks))
                    .minus(50)
                    .coerceAtLeast(0)
            }
            else -> Unit
        }
        if (wasRevealing) {
            // Any running reveal is cancelled so it cannot later overwrite the hint set directly
            // here.
            hintRevealJob?.cancel()
            _ui.value = _ui.value.copy(
                guideUI = if (hint.isNullOrEmpty()) GuideUI.None else GuideUI.Hint(hint),
            )
        } else {
            presentHint(hint, contentVersion)
        }
    }

    // 读取未成年保护与实名状态；任一读取失败时保留当前值。
    suspend fun refreshIdentityStatus() {
        // Each status is read separately, so a failure in one still lets the other update the
        // state.
        runCatching { minorProtectionRepo.status() }.getOrNull()?.let { status ->
            _ui.value = _ui.value.copy(
                minorRestricted = status.restricted,
                ageVerified = status.systemTriggered,
            )
        }
        runCatching { identityRepo.status() }.getOrNull()?.let { status ->
            _ui.value = _ui.value.copy(
                identityVerified = status.verified && !status.isMinor,
            )
        }
    }

    // 关闭实名验证弹窗。
    fun dismissRealNameVerification() {
        _ui.value = _ui.value.copy(requestVerifyRealName = false)
    }

    // 请求弹出实名验证。
    fun requestRealNameVerification() {
        _ui.value = _ui.value.copy(requestVerifyRealName = true)
    }

    // 应用安全拦截：写入镜像锁、解锁条件与提示文案；需要年龄验证时标记受限并通知身份数据变更。
    fun applyMirrorSafetyBlock(block: MirrorSafetyBlock) {
        _ui.value = _ui.value.copy(
            mirrorLockedBySafety = block.lockMirror,
            safetyUnlockCondition = block.unlockCondition,
            safetyNoticeText = block.noticeText,
        )
        // An age verification popup also marks the user restricted and posts an IDENTITY change so
        // other listeners reload identity data.
        if (block.popup?.actionKind == SafetyPopupAction.VERIFY_AGE) {
            _ui.value = _ui.value.copy(minorRestricted = true)
            DataEventBus.post(arrayOf(DataDomain.IDENTITY), DataEventOrigin.LOCAL)
        }
    }

    // 恢复已存的安全拦截状态。仅当弹窗待展示且不是年龄验证时返回拦截，交由调用方弹出；
    // 年龄验证改为请求实名验证。
    suspend fun restoreSafetyBlock(diaryId: Long): MirrorSafetyBlock? {
        val block = runCatching { repo.diarySafetyBlock(diaryId) }.getOrNull() ?: return null
        _ui.value = _ui.value.copy(
            mirrorLockedBySafety = block.lockMirror,
            safetyUnlockCondition = block.unlockCondition,
            safetyNoticeText = block.noticeText,
        )
        // The lock state is applied even when no popup is pending; null then means there is
        // nothing to show.
        if (!block.popupPending) return null
        // Age verification is routed to the real-name dialog instead of returning the block to the
        // caller.
        if (block.popup?.actionKind == SafetyPopupAction.VERIFY_AGE) {
            _ui.value = _ui.value.copy(requestVerifyRealName = true)
            return null
        }
        return block
    }

    // 确认安全弹窗已读；失败时忽略。
    fun ackSafetyPopup() {
        // Without a saved diary id there is nothing to acknowledge, so nothing is sent.
        val id = _ui.value.diaryId ?: return
        viewModelScope.launch {
            // Failures are swallowed; the acknowledgement is not retried.
            runCatching { repo.ackSafetyBlockPopup(id) }
        }
    }

    // 允许重新打开被安全锁住的镜像。
    fun allowRedactedMirrorRetry() {
        _ui.value = _ui.value.copy(
            mirrorLockedBySafety = false,
            safetyNoticeText = null,
        )
    }

    // 实名验证完成：解除镜像锁、收起验证弹窗，并重新读取身份状态。
    fun onRealNameVerified() {
        _ui.value = _ui.value.copy(
            identityVerified = true,
            mirrorLockedBySafety = false,
            safetyNoticeText = null,
            requestVerifyRealName = false,
        )
        viewModelScope.launch {
            // Reloads the real status afterwards, which may override the optimistic
            // identityVerified set above.
            refreshIdentityStatus()
        }
    }
}
