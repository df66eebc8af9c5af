package com.torsabex.emonote.feature.diary

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.feature.diary.data.CompanionResult
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.abs

class DiaryWriteViewModel(
    internal val repo: DiaryRepository,
    app: Application,
) : ViewModel() {
    private val semanticService: MirrorSemanticService = SharedSemanticService.get(app, repo)
    internal val _ui = MutableStateFlow(DiaryWriteUiState())
    val ui: StateFlow<DiaryWriteUiState> get() = _ui

    private var companionJob: Job? = null
    internal var saving = false
    private var semanticUiTimeoutJob: Job? = null
    internal var semanticTicket = 0L
    private var hintRevealJob: Job? = null
    private var draftJob: Job? = null
    private var lastDraftedVersion = 0L
    private var lastDraftedChars = 0
    /** Last semantic effective-char count — 写作门槛 +50 触发控制 */
    private var lastSemanticChars = 0
    /** 内容版本号 */
    internal var contentVersion = 0L
    /**
     * Identifies this editing session to the body store, drafts and semantic requests, including
     * before a diaryId exists.
     */
    private var clientToken = java.util.UUID.randomUUID().toString()
    /** 删除态内存门禁 */
    private var deleting = false
    /** 输入法合成门禁 */
    private var imeComposing = false
    /** stale_write 自愈重试计数 */
    private var staleHealRetries = 0
    /** 去重 */
    private var lastSentDraftVersion: Long? = null
    private var lastSentDraftHash: Int? = null
    internal var folderId: Long? = null

    companion object {
        /** 委托 [MirrorClarityAssembler] 计算有效字数。 */
        fun effectiveCharCount(text: String): Int = MirrorClarityAssembler.effectiveCharCount(text)
    }

    /** 在块开头退格：删除前一个非文本块，并合并两侧相邻的文本块。 */
    fun handleBackspaceAtStart(id: String) {
        var focusId = id
        val blocks = _ui.value.blocks.toMutableList()
        val idx = blocks.indexOfFirst { it.id == id }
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
                val mergedText = if (cur.text.isEmpty()) older.text
                else if (older.text.isEmpty()) cur.text
                else "${cur.text}\n${older.text}"
                blocks[currentIdx] = cur.copy(text = mergedText)
                blocks.removeAt(prev)
                focusId = cur.id
                // For example, "ab" merged with "cd" gives "ab\ncd", and the cursor lands at 3,
                // just after the newline. If either side is empty, it lands at the end.
                newFocusOffset =
                    if (cur.text.isNotEmpty() && older.text.isNotEmpty()) cur.text.length + 1
                    else mergedText.length
            }
            _ui.value = _ui.value.copy(
                blocks = blocks,
                focusBlockId = focusId,
                focusRequestId = focusId,
                pendingCursorOffset = newFocusOffset,
            )
            recordStructuralEdit()
        }
    }

    /** 将当前正文写入本地正文存储 */
    private fun persistCurrentBody() {
        val text = DiaryBody.plainText(_ui.value.blocks)
        val rich = DiaryBody.encodeRich(_ui.value.blocks)
        repo.bodyStore.write(
            diaryId = _ui.value.diaryId?.takeIf { it > 0 }, clientToken = clientToken,
            folderId = folderId,
            title = effectiveTitle(),
            contentText = text, contentRich = rich, contentVersion = contentVersion,
        )
    }

    /** 写作期间调度 300ms 草稿落库 */
    private fun scheduleDraft() {
        if (deleting || _ui.value.isReadOnly) return
        val text = DiaryBody.plainText(_ui.value.blocks)
        if (text.isBlank()) return
        val chars = effectiveCharCount(text)
        val versionDelta = contentVersion - lastDraftedVersion
        val charDelta = abs(chars - lastDraftedChars)
        // An immediate draft fires once the version advanced by 20 or the effective count moved by
        // 100 since the last draft. The 300ms debounce below still runs as well.
        if (versionDelta >= 20 || charDelta >= 100) {
            viewModelScope.launch { fireDraft(contentVersion) }
        }
        draftJob?.cancel()
        // The version is captured now, so the delayed draft reports the version it was scheduled
        // for.
        val ver = contentVersion
        draftJob = viewModelScope.launch {
            delay(300)
            fireDraft(ver)
        }
    }

    /** 语义门槛 50 有效字，force 时绕过。 */
    private fun scheduleSemantic(force: Boolean) {
        // Cancelling comes before every early return, so a blocked call still drops any pending
        // request.
        companionJob?.cancel()
        if (deleting) return
        if (_ui.value.isReadOnly) return
        val text = DiaryBody.plainText(_ui.value.blocks)
        if (text.isBlank()) return
        val chars = effectiveCharCount(text)
        // For example, with a last count of 120, a new request needs at least 170 effective chars
        // unless forced.
        if (!force && chars - lastSemanticChars < 50) return
        companionJob = viewModelScope.launch { runSemanticRequest(force) }
    }

    private suspend fun fireDraft(
        contentVersionSnap: Long,
        forceActive: Boolean = false,
    ) {
        if (saving || deleting) return
        if (_ui.value.isReadOnly) return
        val text = DiaryBody.plainText(_ui.value.blocks).also { if (it.isBlank()) return }
        val hash = text.hashCode()
        // 去重：同版本同 hash 不重复发
        if (!forceActive &&
            contentVersionSnap == lastSentDraftVersion && hash == lastSentDraftHash
        ) return
        // These are recorded before the network call, so a failed send is not retried by dedup
        // alone.
        lastSentDraftVersion = contentVersionSnap
        lastSentDraftHash = hash
        val rich = DiaryBody.encodeRich(_ui.value.blocks)
        val title = effectiveTitle()
        lastDraftedVersion = contentVersionSnap
        lastDraftedChars = effectiveCharCount(text)
        val diaryId = _ui.value.diaryId?.takeIf { it > 0 }
        // Without a positive diaryId, the first draft creates the diary and waits for it instead
        // of calling repo.draft.
        if (diaryId == null) {
            // 尚无 diaryId：一次性创建
            val deferred = createDiaryOnce(text, rich, title)
            deferred.await()
            return
        }
        runCatching {
            repo.draft(
                contentText = text, diaryId = diaryId, folderId = folderId,
                title = title, contentRich = rich,
                contentVersion = contentVersionSnap, clientToken = clientToken,
            )
        }.onSuccess { result ->
            adoptDraftDisplay(result, contentVersionSnap)
            // stale_write 自愈：追平服务端版本后补发一次草稿（最多 3 次）
            if (result.staleWrite == true) {
                val serverVer = result.storedContentVersion
                // Healing is capped at 3 attempts per run of stale results. The counter resets
                // only after a draft that is neither stale nor deleted.
                if (serverVer != null && staleHealRetries < 3) {
                    staleHealRetries++
                    if (serverVer >= contentVersion) {
                        // The local version only moves forward. For example, server 7 and local 5
                        // give 8, while server 4 and local 9 leave 9. The body is then persisted
                        // so local storage carries the version that will be sent.
                        contentVersion = serverVer + 1
                        persistCurrentBody()
                    }
                    // forceActive skips the same-version, same-hash dedup, so the resend still
                    // goes out when the version did not change.
                    fireDraft(contentVersion, forceActive = true)
                }
                // A stale result never updates the list cache, whether or not a retry was sent.
                return
            }
            if (result.deleted == true) return
            staleHealRetries = 0
            upsertDiaryListCache(diaryId, text, _ui.value.title, rich)
        }
    }

    /** 将草稿结果应用到界面状态。 */
    private fun adoptDraftDisplay(result: CompanionResult, requestVersion: Long) {
        // 服务端分配了 diaryId → 回写
        val resultDiaryId = result.diaryId ?: _ui.value.diaryId
        // The id is written back and cached before the stale and version checks, so even a result
        // that is not displayed still supplies the diaryId.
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
            canOpen = result.canOpen,
            mirrorButtonText = result.buttonText ?: _ui.value.mirrorButtonText,
            safetyLocked = result.safetyLocked,
        )
        // 语义请求进行中时不展示提示
        if (semanticService.isInFlight(resultDiaryId, clientToken)) return
        presentHint(result.grayHint, requestVersion)
    }

    /** 发起页内语义请求，并显示思考中状态。 */
    internal fun fireCompanion() {
        if (saving) return
        if (_ui.value.isReadOnly) return
        if (deleting) return
        val text = DiaryBody.plainText(_ui.value.blocks)
        if (text.isBlank()) return
        val rich = DiaryBody.encodeRich(_ui.value.blocks)
        val title = effectiveTitle()
        val diaryId = _ui.value.diaryId?.takeIf { it > 0 }
        val deferred = if (diaryId == null) createDiaryOnce(text, rich, title) else null
        // The request is passed a deferred create when no diaryId exists yet. A refused request
        // clears only a Thinking state.
        if (!semanticService.request(diaryId, clientToken, deferred, text, folderId, title, MirrorSemanticService.Reason.IN_PAGE)) {
            if (_ui.value.guideUI is GuideUI.Thinking) {
                _ui.value = _ui.value.copy(guideUI = GuideUI.None)
            }
            return
        }
        lastSemanticChars = effectiveCharCount(text)
        hintRevealJob?.cancel()
        // Each accepted request gets a new ticket, so the timeout started here can be matched
        // against later requests.
        val ticket = ++semanticTicket
        _ui.value = _ui.value.copy(guideUI = GuideUI.Thinking)
        semanticUiTimeoutJob?.cancel()
        semanticUiTimeoutJob = viewModelScope.launch { awaitSemanticUiTimeout(ticket) }
    }

}
