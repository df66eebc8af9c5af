/*
 * Backs the service tab by holding the entry status from CsRepository, a per-folder list of
 * diaries to pick from, and the session actions that go to CallController. Entry status reloads on
 * SERVICE_STATE invalidation events, and it refreshes quietly when the SERVICE tab is selected
 * again after the first emission. DIARY invalidation events change the matching diary inside the
 * cached pick groups without fetching again. Service actions set CallController fields and then
 * open, restore or finish a session.
 */
package com.torsabex.emonote.feature.service

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.SceneRefreshGate
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.PageDTO
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainTabSelection
import com.torsabex.emonote.feature.service.data.CsRepository
import com.torsabex.emonote.feature.service.data.ServiceEntryStatusVO
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

data class ServiceTabUiState(
    val refreshing: Boolean = false,
    val entry: ServiceEntryStatusVO? = null,
)

@HiltViewModel
class ServiceViewModel @Inject constructor(
    private val cs: CsRepository,
    private val diaryRepo: DiaryRepository,
    val callController: CallController,
    private val mainTabSelection: MainTabSelection,
) : ViewModel() {

    private val _ui = MutableStateFlow(ServiceTabUiState())
    val ui: StateFlow<ServiceTabUiState> = _ui.asStateFlow()

    val callState = callController.state

    private val _pickGroups = MutableStateFlow<List<DiaryGroup>>(emptyList())
    val pickGroups: StateFlow<List<DiaryGroup>> = _pickGroups.asStateFlow()

    init {
        collectDataInvalidated(viewModelScope, DataDomain.SERVICE_STATE) { load() }
        // Payload values are read as Number, so both Int and Long work. An event without a diaryId
        // is ignored.
        collectDataInvalidated(viewModelScope, DataDomain.DIARY) { ev ->
            val id = (ev.payload["diaryId"] as? Number)?.toLong() ?: return@collectDataInvalidated
            // A missing clarity counts as 0, and the value is clamped, so 130 becomes 100.
            val clarity = ((ev.payload["clarity"] as? Number)?.toInt() ?: 0).coerceIn(0, 100)
            val canOpen = ev.payload["canOpen"] as? Boolean ?: false
            val stage = ev.payload["stage"] as? String
            val report = ev.payload["report"] as? String
            val done = stage == "done" || report.isNullOrEmpty().not()
            // An event is dropped only when it is not done, cannot open, and has clarity under 50.
            // For example, clarity 40 with canOpen false and no report changes nothing.
            if (!done && !canOpen && clarity < 50) return@collectDataInvalidated

            _pickGroups.value = _pickGroups.value.map { group ->
                group.copy(diaries = group.diaries.map { diary ->
                    if (diary.id != id) return@map diary

                    // Clarity only goes up, so a stored 70 and an incoming 60 keep 70. A null
                    // report keeps the old one. A "draft" stage becomes "ready" unless the event
                    // is done.
                    diary.copy(
                        complete = if (canOpen || done) 1 else diary.complete,
                        mirrorUsed = if (done) 1 else diary.mirrorUsed,
                        mirrorLocked = if (done) true else diary.mirrorLocked,
                        mirrorReport = report ?: diary.mirrorReport,
                        mirrorClarityPercent = maxOf(
                            diary.mirrorClarityPercent ?: 0,
                            clarity,
                        ),
                        mirrorStage = if (done) "done" else if (diary.mirrorStageResolved == "draft") "ready" else diary.mirrorStage,
                    )
                })
            }
        }
        viewModelScope.launch {
            // The first emission is skipped, so only later selections of SERVICE cause a refresh.
            mainTabSelection.selected.drop(1).collect { tab ->
                if (tab == MainTab.SERVICE) refreshEntryStatus()
            }
        }
    }

    fun loadPickDiaries() {
        viewModelScope.launch {
            // If folders() fails, the old pick groups stay as they were.
            runCatching {
                val folders = diaryRepo.folders()
                val groups = folders.map { folder ->
                    val page = runCatching { diaryRepo.list(folder.folderId, size = 50) }
                        .getOrElse { PageDTO(emptyList()) }
                    DiaryGroup(folder, page.records)
                }
                _pickGroups.value = groups
            }
        }
    }

    suspend fun getDiary(diaryId: Long) = diaryRepo.getDiary(diaryId)

    fun load() {
        // The domain is marked as fetched before the request starts.
        SceneRefreshGate.markFetched(DataDomain.SERVICE_STATE)
        _ui.value = _ui.value.copy(refreshing = true)
        viewModelScope.launch {
            val vo = runCatching { cs.serviceEntryStatus() }.getOrNull()
            // A failed request clears entry to null but still ends the refreshing state.
            _ui.value = _ui.value.copy(entry = vo, refreshing = false)
        }
    }

    fun refreshEntryStatus() {
        viewModelScope.launch {
            // Unlike load(), a failure here keeps the old entry, and the refreshing flag is never
            // shown.
            val vo = runCatching { cs.serviceEntryStatus() }.getOrNull() ?: return@launch
            _ui.value = _ui.value.copy(entry = vo)
        }
    }

    fun startService(
        advisorId: Long?,
        diaryId: Long?,
        advisorName: String? = null,
        advisorAvatarUrl: String? = null,
    ) {
        // The advisor, snapshot and diary are set on the controller before the session is opened.
        callController.preferredAdvisorId = advisorId
        callController.setAdvisorSnapshot(advisorName, advisorAvatarUrl)
        callController.openDiaryId = diaryId
        callController.openSession()
    }

    /** 接回已有的服务窗口，否则重置并新开会话。 */
    fun returnToServiceWindow() {
        if (callController.hasServiceWindow) callController.restore()
        else {
            callController.resetForNewEntry()
            callController.openSession()
        }
    }

    /**
     * Closing the flow only reloads the entry status.
     */
    fun dismissFlow() = load()

    /** 结束本次服务并刷新入口状态。 */
    fun exitService() {
        callController.finish()
        load()
    }

    /** 检查后端：用户是否存在未用完的付费服务。 */
    suspend fun checkHasUnusedPaidService(): Boolean {
        val vo = runCatching { cs.serviceEntryStatus() }.getOrNull()
        // A failed or null response counts as no unused paid service.
        return vo?.hasUnusedPaidService == true
    }
}
