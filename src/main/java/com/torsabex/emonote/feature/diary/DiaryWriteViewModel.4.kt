package com.torsabex.emonote.feature.diary

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.feature.diary.data.CompanionResult
import com.torsabex.emonote.feature.diary.data.DiaryCreateStore
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.semanticSnapshot
import com.torsabex.emonote.feature.service.data.CsRepository
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 写日记 + AI 伴写 ViewModel。
 */
class DiaryWriteViewModel(
    private val repo: DiaryRepository,
    private val csRepo: CsRepository,
    private val diaryCreateStore: DiaryCreateStore,
    private val semanticService: MirrorSemanticService,
) : ViewModel() {

    private val _ui = MutableStateFlow(DiaryWriteUiState())

    private var anchorBucket: Int = 0
    private var clientToken: String? = null
    private var companionJob: Job? = null
    private var contentVersion: Long = 0L
    private var creatingDeferred: CompletableDeferred<Long>? = null
    private var deleting: Boolean = false
    private var draftJob: Job? = null
    private var folderId: Long? = null
    private var hintRevealJob: Job? = null
    private var imeComposing: Boolean = false
    private var initialRich: String? = null
    private var lastBroadcastCanOpen: Boolean? = null
    private var lastBroadcastClarity: Int? = null
    private var lastDraftedChars: Int = 0
    private var lastDraftedVersion: Long = 0L
    private var lastSemanticChars: Int = 0
    private var lastSentDraftHash: Int? = null
    private var lastSentDraftVersion: Long? = null
    private var saving: Boolean = false
    private var semanticSnapshot: MirrorSemanticSnapshot? = null
    private var semanticTicket: Long = 0L
    private var semanticUiTimeoutJob: Job? = null
    private var sessionEditedAt: String? = null
    private var sessionTempId: Long? = null
    private var staleHealRetries: Int = 0
    private var initialContent: String = ""
    private var initialTitle: String = ""

    companion object {
        /** 有效字数：与清晰度计算同一口径。 */
        fun effectiveCharCount(text: String): Int = MirrorClarityAssembler.effectiveCharCount(text)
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

        // Cleared for every diary; for a placeholder entry still being created it is set again
        // below from the create store.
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
        lastBroadcastClarity = null
        lastBroadcastCanOpen = null
        deleting = false
        saving = false

        this.folderId = folderId

        // ==================== 正文主源：本地 DiaryBodyEntity ====================
        // 有本地正文则优先使用，否则用调用方传入值。
        val localEntity = diaryId?.takeIf { it > 0 }?.let { repo.bodyStore.loadForEditor(it) }
        val initBody = localEntity?.content ?: body
        val initTitle = localEntity?.title ?: title
        val initRich = localEntity?.contentRich ?: contentRich

        initialContent = initBody
        initialTitle = initTitle
        initialRich = initRich

        val cachedCompanion = diaryId?.takeIf { it > 0 }?.let { repo.cache.loadCompanion(it) }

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
        lastDraftedVersion = contentVersion
        lastDraftedChars = initEffectiveChars
        lastSemanticChars = initEffectiveChars

        // 语义快照：优先服务内已有的，其次由 companion 缓存重建
        semanticSnapshot = semanticService.snapshot(diaryId)
            ?: cachedCompanion?.semanticSnapshot()
        lastSentDraftVersion = null
        lastSentDraftHash = null
        staleHealRetries = 0

        // Integer division gives buckets of 150 effective characters, e.g. 320 chars gives bucket
        // 2 and 149 chars gives bucket 0.
        val anchor = effectiveCharCount(initBody) / 150
        anchorBucket = anchor
        val localClarityPercent =
            MirrorClarityAssembler.assemble(
                initBody,
                semanticSnapshot,
            ).score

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
            val realIdIfKnown = diaryCreateStore.resolvedRealIdIfKnown(diaryId)
            // A negative diaryId is a placeholder for an entry still being created. Once the
            // create store knows the real id, the session keeps the temp id but the UI switches to
            // the real one, so later saves use the server record.
            if (realIdIfKnown != null && realIdIfKnown > 0L) {
                sessionTempId = diaryId
                _ui.value = _ui.value.copy(diaryId = realIdIfKnown)
                val realCompanion = repo.cache.loadCompanion(realIdIfKnown)
                if (realCompanion != null) {
                    semanticSnapshot = semanticService.snapshot(realIdIfKnown)
                        ?: realCompanion.semanticSnapshot()
                    _ui.value =
                        _ui.value.copy(
                            canOpen = realCompanion.canOpen,
                            mirrorButtonText = realCompanion.buttonText ?: _ui.value.mirrorButtonText,
                            safetyLocked = realCompanion.safetyLocked,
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
        // Only positive ids have a server record; placeholder and new entries skip companion,
        // detail and report loading.
        diaryId?.takeIf { it > 0 }?.let {
            val cached = repo.cache.loadCompanion(it)
            if (cached != null) {
                cachedHit = true
                _ui.value =
                    _ui.value.copy(
                        canOpen = cached.canOpen,
                        mirrorButtonText = cached.buttonText ?: _ui.value.mirrorButtonText,
                        safetyLocked = cached.safetyLocked,
                    )
            }
            // 只读且无 companion 缓存：视为已开镜，清晰度按满分展示
            if (!cachedHit && isReadOnly) {
                _ui.value =
                    _ui.value.copy(
                        clarityPercent = 100,
                    )
                Log.d("DiaryWriteVM", "🔓 isReadOnly + 无 companion 缓存 → clarityPercent=100（已开镜，清晰度已达标）")
            }
            // 入口未带报告时用持久化的镜像报告打底
            if (savedReport == null) {
                repo.cache.loadMirrorReport(it)?.let { mirror ->
                    _ui.value = _ui.value.copy(savedReport = mirror)
                }
            }
        }
        applyTextSnapshot()

        // ==================== 后台补齐正文 ====================
        if (diaryId != null && diaryId > 0L) {
            // 版本变了说明期间已有新内容，回填结果作废
            val baseVersion = contentVersion

            // The body fetch runs after the UI is already built from local or caller data, so the
            // screen never waits on storage or network. Every write-back inside is guarded by
            // contentVersion == baseVersion: if the user edited in the meantime, the version moved
            // and the older stored or fetched body is dropped instead of overwriting newer text.
            viewModelScope.launch {
                val stored = repo.bodyStore.load(diaryId)
                var detail: DiaryDTO? = null
                if (stored != null) {
                    // Only the stored body is gated by version; if this check fails, nothing from
                    // the store is applied, and lastDraftedVersion and lastDraftedChars keep their
                    // init values.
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
                        // syncedRevision rather than localRevision: a local revision the server
                        // never received must still count as undrafted, so lastDraftedVersion only
                        // moves up to what was really synced.
                        lastDraftedVersion = maxOf(lastDraftedVersion, stored.syncedRevision)
                        lastDraftedChars = effectiveCharCount(stored.content)
                        applyTextSnapshot()
                    }
                } else if (initBody.isNotBlank() || initRich != null || initTitle.isNotBlank()) {
                    // 无本地正文但调用方带了内容：直接落本地
                    repo.bodyStore.seedFromServer(diaryId, folderId, initTitle, initBody, initRich, contentVersion)
                } else {
                    Log.d("DiaryWriteVM", "📡 本地正文缺失 → 拉取详情 diaryId=$diaryId")
                    // A failed fetch yields null and leaves the screen as it is; no error is shown
                    // and the store is not seeded.
                    detail = runCatching { repo.getDiary(diaryId) }.getOrNull()
                    val fetched = detail
                    if (fetched != null && contentVersion == baseVersion) {
                        val detailContent = fetched.content ?: ""
                        val detailRich = fetched.contentRich
                        contentVersion = maxOf(contentVersion, fetched.contentVersion ?: 0L)
                        // Raising lastDraftedVersion to the fetched version marks server content
                        // as already drafted, so it does not trigger a fresh draft at once.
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
                    // Reuses the detail fetched above when there is one; a second request is made
                    // only when the body came from the store or from the caller.
                    val readOnlyDetail = detail ?: runCatching { repo.getDiary(diaryId) }.getOrNull()
                    readOnlyDetail?.mirrorReport?.let { mirror ->
                        _ui.value = _ui.value.copy(savedReport = mirror)
                        repo.cache.saveMirrorReport(mirror, diaryId)
                    }
                }

                // 可编辑且无 companion 缓存：对已有正文补一次草拟
                if (isReadOnly || cachedHit) return@launch
                val lazyPlain = DiaryBody.plainText(_ui.value.blocks)
                if (lazyPlain.isBlank()) return@launch
                val lazyRich = DiaryBody.encodeRich(_ui.value.blocks)
                // The draft result is adopted with the contentVersion read at send time, so
                // adoptDraftDisplay can compare it against newer edits.
                runCatching { repo.draft(lazyPlain, diaryId, folderId, effectiveTitle(), contentRich = lazyRich, contentVersion = contentVersion) }
                    .getOrNull()
                    ?.let { adoptDraftDisplay(it, contentVersion) }
            }
        }

        // 拉取服务入口状态，失败时保持原值
        viewModelScope.launch {
            // Failures are ignored, so hasUnusedPaidService keeps its previous value. Only an
            // explicit true sets it.
            runCatching { csRepo.serviceEntryStatus() }
                .onSuccess { status ->
                    _ui.value =
                        _ui.value.copy(
                            hasUnusedPaidService = status.hasUnusedPaidService == true,
                        )
                }
        }
    }

    private fun applyTextSnapshot() = Unit

    /**
     * A blank title becomes an empty string, so whitespace-only titles are sent as empty.
     */
    private fun effectiveTitle(): String = _ui.value.title.takeIf { it.isNotBlank() } ?: ""

    private fun adoptDraftDisplay(
        result: CompanionResult,
        sentVersion: Long,
    ) = Unit
}
