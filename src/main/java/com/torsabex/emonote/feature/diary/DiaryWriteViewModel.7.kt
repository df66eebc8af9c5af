package com.torsabex.emonote.feature.diary

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.feature.diary.data.DiaryCreateStore
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiaryWriteViewModel(private val context: Context) : ViewModel() {
    private val _ui = MutableStateFlow(DiaryWriteUiState())

    private val repo = AuthManager(context).let { DiaryRepository(context, it.config, it) }
    private val semanticService = MirrorSemanticService(repo)
    private val diaryCreateStore = DiaryCreateStore(context)

    private var draftJob: Job? = null
    private var companionJob: Job? = null
    private var initialContent = ""

    private var contentVersion = 0L

    private var saving = false
    private var deleting = false
    private var sessionTempId: Long? = null
    private var creatingDeferred: CompletableDeferred<Long>? = null
    private var clientToken: String? = null

    private var initialRich = ""
    private var initialTitle = ""
    private var folderId: Long? = null
    private var lastSemanticChars = 0

    /** 把当前内容写入本地列表缓存和详情缓存；标题为空时取正文第一行。 */
    private fun upsertDiaryListCache(
        diaryId: Long,
        body: String,
        title: String,
        contentRich: String,
        contentTimestamp: String?,
    ) {
        val folderId = this.folderId ?: 0L
        // A blank title falls back to the first line of the body, trimmed; either way it is cut to
        // 200 characters.
        val listTitle = (if (title.isBlank()) body.substringBefore('\n').trim() else title).take(200)
        val now = Date()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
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
        repo.cache.upsertDiary(dto, folderId)
        repo.cache.saveDiaryDetail(dto)
        Log.d("DiaryWriteVM", "💾 upsertDiaryListCache diaryId=$diaryId bodyLen=${body.length}")
    }

    fun dismissSafetyPopup() {
        _ui.value = _ui.value.copy(showSafetyPopup = false)
    }

    fun setReadOnly(readOnly: Boolean) {
        if (_ui.value.isReadOnly == readOnly) return
        _ui.value = _ui.value.copy(isReadOnly = readOnly, guide = GuideUI.None)
    }

    fun displayMirrorProgress(): Float {
        val p = _ui.value.clarityPercent / 100f
        // Safety blocking zeroes only the mirror bar; the guidance bar below always shows the raw
        // percentage.
        return if (_ui.value.safetyBlocksMirror) 0f else p
    }

    fun displayGuidanceProgress(): Float {
        return _ui.value.clarityPercent / 100f
    }

    /**
     * 离开写作页前兜底：自上次评估以来有效字数增加达到 50 时，触发一次语义评估。
     */
    private fun flushSemanticOnDeparture(
        content: String,
        diaryId: Long,
        title: String?,
        rich: String,
    ) {
        val currentChars = effectiveCharCount(content)
        // Needs at least 50 more effective characters than at the last evaluation, e.g. 120 then
        // 169 is skipped, 170 triggers.
        if (currentChars - lastSemanticChars < 50) return
        val requested = semanticService.request(
            diaryId = diaryId,
            token = clientToken,
            visitorId = null,
            content = content,
            folderId = folderId,
            title = title,
            reason = MirrorSemanticService.Reason.DEPARTURE,
        )
        // The baseline moves only when the request was accepted, so a refused request is retried
        // on the next departure.
        if (requested) lastSemanticChars = currentChars
    }

    fun saveThenBack(
        onSaved: (String, String, String, Long?, String?) -> Unit,
        onCreated: (Long, Long) -> Unit,
        onBack: () -> Unit,
    ) {
        if (saving) {
            onBack()
            return
        }
        val content = DiaryBody.plainText(_ui.value.blocks)
        val richContent = DiaryBody.encodeRich(_ui.value.blocks)
        val rawTitle = _ui.value.title
        val titleOrNull = effectiveTitle()
        val title = titleOrNull.orEmpty()
        val folderId = this.folderId ?: 0L

        // An untouched page with only text blocks is discarded, but a page holding a drawing block
        // is still saved even with no text or title.
        if (content.isBlank() && rawTitle.isBlank() && _ui.value.blocks.all { it.isText }) {
            onBack()
            return
        }

        val diaryId = _ui.value.diaryId
        val titleUnchangedBeforeSave = title == initialTitle.trim()
        val contentUnchangedBeforeSave = content == initialContent
        val richUnchangedBeforeSave = richContent == initialRich
        // A positive id with title, plain text and rich encoding all equal to their initial values
        // means nothing needs saving.
        if (diaryId != null && diaryId > 0 && titleUnchangedBeforeSave && contentUnchangedBeforeSave && richUnchangedBeforeSave) {
            onBack()
            return
        }

        // From here on, a second back press only navigates; saving is cleared only at the end of
        // the background job for an existing diary.
        saving = true
        // Pending draft and companion work is cancelled so it cannot write older content after
        // this save.
        companionJob?.cancel()
        draftJob?.cancel()
        val localTimestamp = localContentTimestamp(
            textChanged = !titleUnchangedBeforeSave || !contentUnchangedBeforeSave,
        )
        Log.d("DiaryWriteVM", "💾 saveThenBack diaryId=$diaryId titleLen=${rawTitle.length} bodyLen=${content.length}")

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
                        rich = richContent,
                        expectedContentVersion = contentVersion
                    )
                    _ui.value = _ui.value.copy(diaryId = result.diaryId ?: _ui.value.diaryId)

                    // 把返回结果存入本地缓存
                    repo.cache.saveCompanion(result, diaryId)

                    reconcileContentTimestamp(result, diaryId)
                    // Runs only after the draft call succeeded; on failure nothing is sent and
                    // saving is still reset below.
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

        // Read before createDiaryOnce, which may set creatingDeferred; true means a create request
        // from this session was already in flight when this save started.
        val isSavingPendingAlready = creatingDeferred != null
        val deferred = createDiaryOnce(content, richContent, titleOrNull)
        // The pending create is registered under the temp id together with the client token, so
        // other code can look it up by temp id after this screen is gone.
        diaryCreateStore.registerCreate(localTempId, clientToken, deferred)
        Log.d("DiaryWriteVM", "💾 saveThenBack 已注册 DiaryCreateStore tempId=$localTempId")

        // The caller gets the temp id at once and leaves the page; the real id arrives later
        // through onCreated.
        onSaved(title, content, richContent, localTempId, localTimestamp)
        onBack()

        viewModelScope.launch {
            saveThenBackCreate(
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
        // Also ignored while a delete is running.
        if (saving || deleting) return

        val content = DiaryBody.plainText(_ui.value.blocks)
        val rawTitle = _ui.value.title
        val title = effectiveTitle()
        val hasDrawing = _ui.value.blocks.any { !it.isText }

        if (content.isBlank() && rawTitle.isBlank() && !hasDrawing) return

        val diaryId = _ui.value.diaryId
        val titleUnchangedBeforeSave = title.orEmpty() == initialTitle.trim()
        val contentUnchangedBeforeSave = content == initialContent
        val richUnchangedBeforeSave = DiaryBody.encodeRich(_ui.value.blocks) == initialRich

        if (diaryId != null && diaryId > 0 && contentUnchangedBeforeSave && titleUnchangedBeforeSave && richUnchangedBeforeSave) return

        saving = true
        val localTimestamp = localContentTimestamp(
            textChanged = !titleUnchangedBeforeSave || !contentUnchangedBeforeSave,
        )
        Log.d("DiaryWriteVM", "💾 saveDiary diaryId=$diaryId")

        viewModelScope.launch {
            // NonCancellable lets the save finish even if viewModelScope is cancelled when the
            // screen closes.
            withContext(NonCancellable) {
                saveDiaryDetails(diaryId, content, title, localTimestamp)
            }
        }
    }

    companion object {
        fun effectiveCharCount(text: String): Int = MirrorClarityAssembler.effectiveCharCount(text)
    }
}
