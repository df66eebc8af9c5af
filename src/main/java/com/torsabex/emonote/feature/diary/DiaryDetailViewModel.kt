/*
 * Keeps one notebook's diary list in StateFlows: load() shows the cached list at once, then merges
 * one network page into it, and most edit paths (upsertEntry, upgradeTempEntry, the DIARY event
 * handler, refreshMirrorStageFromCache) rewrite _entries and then call saveCache. Negative ids are
 * placeholder cards for diaries still being created; createStore maps them to real ids, and the
 * merges drop, promote or backfill placeholders from that mapping. Mirror quota has its own path:
 * MIRROR_QUOTA events, loadQuota, checkQuotaArrival and probeQuotaDirty fetch quota lots. They
 * keep a result only when saveQuotaSnapshot accepts the ticket taken before the request, and then
 * update the total, the dirty flag or the arrival banner. Calendar dates and day results are
 * filled from memory first and then overwritten by a background fetch that a generation counter
 * guards. Deleted ids are kept in a process-wide map keyed by folder and in the cache, and they
 * are filtered out of every list that is built here.
 */
package com.torsabex.emonote.feature.diary

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEvent
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.core.events.SceneRefreshGate
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.feature.diary.data.DiaryCreateStore
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.MirrorQuotaLot
import com.torsabex.emonote.feature.mirror.MirrorEvents
import com.torsabex.emonote.feature.mirror.MirrorQuotaPresentation
import com.torsabex.emonote.feature.mirror.MirrorReportResumeService
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ---- 额度到账检测（纯逻辑）----

/**
 * 本次拉到的额度是否像"结果刚到账"：delta > 0，
 * 或 delta 非负且 total 未知（null）或比上次累计 total 涨了。
 */
internal fun isQuotaArrivalSignal(total: Int?, delta: Int, previousTotal: Int): Boolean =
    delta > 0 || (delta >= 0 && (total == null || total > previousTotal))

/** 仅在页面可见时才检测到账。 */
internal fun shouldCheckQuotaArrival(
    visible: Boolean,
    total: Int?,
    delta: Int,
    previousTotal: Int,
): Boolean = visible && isQuotaArrivalSignal(total, delta, previousTotal)

/** 出现到账信号时标记额度为脏。 */
internal fun shouldMarkQuotaDirty(total: Int?, delta: Int, previousTotal: Int): Boolean =
    isQuotaArrivalSignal(total, delta, previousTotal)

/**
 * 笔记本内日记列表：cache-first 加载后与网络列表合并，
 * 并负责日历、镜像待生成/未读标记与额度到账横幅。
 */
@HiltViewModel
class DiaryDetailViewModel @Inject constructor(
    internal val repo: DiaryRepository,
    internal val createStore: DiaryCreateStore,
    private val mirrorResume: MirrorReportResumeService,
) : ViewModel() {

    // Null means no notebook is open: saveCache, upsertEntry and deleteEntry then do nothing, and
    // upgradeTempEntry only records the id mapping. The deleted-id bucket and the calendar
    // tombstones use key 0 in this case.
    internal var folderId: Long? = null

    // Negative ids are placeholder cards waiting for a real id from createStore, and positive ids
    // are server ids. Writers replace the whole list, so collectors see one new snapshot per
    // change. upsertEntry inserts new entries at index 0.
    internal val _entries = MutableStateFlow<List<DiaryDTO>>(emptyList())
    val entries: StateFlow<List<DiaryDTO>> = _entries.asStateFlow()

    /** 首轮网络加载是否已结束（无论成败）。 */
    private val _loaded = MutableStateFlow(false)
    // Only ever set to true, so a later load() for another folder starts with it already true.
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    // Rows under the calendar for one day (or every day when the date is null). They are first
    // filtered from memory and then replaced by the network page.
    private val _calendarResults = MutableStateFlow<List<DiaryDTO>>(emptyList())
    val calendarResults: StateFlow<List<DiaryDTO>> = _calendarResults.asStateFlow()

    // Day keys made of the first DAY_KEY_LENGTH characters of each diaryDate. They mark which
    // calendar days have entries.
    private val _calendarDates = MutableStateFlow<Set<String>>(emptySet())
    val calendarDates: StateFlow<Set<String>> = _calendarDates.asStateFlow()

    // True only when the memory pass of loadCalendarResults found no rows. It is cleared by the
    // latest fetch generation.
    private val _calendarLoading = MutableStateFlow(false)
    val calendarLoading: StateFlow<Boolean> = _calendarLoading.asStateFlow()

    // Starts at 0, not from the cache; resumeQuotaCheck copies the cached total in. It is the sum
    // of remainingCount over all lots, and the event path clamps it at 0.
    private val _quotaTotal = MutableStateFlow(0)
    val quotaTotal: StateFlow<Int> = _quotaTotal.asStateFlow()

    /**
     * 额度到账横幅文案（非空 = 需显示）。由 [checkQuotaArrival] 逐枚串行播放，
     * 每枚停留 3s 再换下一枚。
     */
    private val _quotaToast = MutableStateFlow<String?>(null)

    // A null value hides the banner; setQuotaPresentationVisible(false) also resets it to null.
    val quotaToast: StateFlow<String?> = _quotaToast.asStateFlow()

    // Read from the cache at construction, so it starts at the value last written by
    // markQuotaDirty or clearQuotaDirty.
    private val _quotaDirty = MutableStateFlow(repo.cache.isQuotaDirty())
    val quotaDirty: StateFlow<Boolean> = _quotaDirty.asStateFlow()

    // Diary ids whose mirror report is still being generated. Seeded from the cache and kept in
    // step with the MirrorEvents streams.
    internal val _pendingIds = MutableStateFlow<Set<Long>>(repo.cache.loadPendingMirrors().toSet())
    val pendingIds: StateFlow<Set<Long>> = _pendingIds.asStateFlow()

    // Diary ids with a report that has not been viewed yet. Always reloaded from the cache rather
    // than edited in memory.
    internal val _unseenIds = MutableStateFlow<Set<Long>>(repo.cache.loadUnseenReports().toSet())
    val unseenIds: StateFlow<Set<Long>> = _unseenIds.asStateFlow()

    // The running banner loop. While it is active, further checkQuotaArrival calls only set
    // quotaRecheckPending.
    private var quotaArrivalJob: Job? = null
    // Only one probe runs at a time; calls made while it is active are dropped.
    private var quotaDirtyProbeJob: Job? = null
    private var calendarResultsJob: Job? = null
    // Incremented by every loadCalendarResults call. A fetch writes only if its number is still
    // current, so a late reply cannot overwrite a newer day. Example: day A gets 1 and day B gets
    // 2; if A's reply arrives later, 1 ≠ 2 and it is discarded.
    private var calendarResultsGeneration: Long = 0
    private var calendarDatesJob: Job? = null
    // Same guard for openCalendar's background fetch of dates.
    private var calendarDatesGeneration: Long = 0
    // Set only through setQuotaPresentationVisible. It gates banners and the re-run after a banner
    // loop.
    private var quotaPresentationVisible = false
    // Set when checkQuotaArrival is called during a running loop. It is consumed once in the
    // loop's completion handler.
    private var quotaRecheckPending = false

    // Cancelled at the start of each load(), so only the newest folder's request merges into
    // entries.
    private var loadJob: Job? = null

    // Serializes saveCache's read–merge–write on the cache, so two saves cannot interleave their
    // reads and writes.
    private val cacheLock = Any()

    /** 当前页对应 folder 的删除集合（内存可见）。 */
    internal fun getDeletedIds(): MutableSet<Long> = deletedIdsByFolder.getOrPut(folderId ?: 0) { mutableSetOf() }

    // All collectors run in viewModelScope and stop when the ViewModel is cleared.
    init {
        // Mirror progress carried by DIARY invalidations is applied to the matching card by
        // applyDiaryStateEvent.
        collectDataInvalidated(
            viewModelScope,
            DataDomain.DIARY,
            perform = ::applyDiaryStateEvent,
        )
        // Works out the new total. Example with prev 3: total 7 gives 7 whatever the delta; no
        // total and delta -1 gives 2; no total and delta -5 gives 0.
        collectDataInvalidated(
            viewModelScope,
            DataDomain.MIRROR_QUOTA,
            perform = { event ->
                val prev = _quotaTotal.value
                val total = (event.payload["total"] as? Number)?.toInt()
                val delta = (event.payload["delta"] as? Number)?.toInt() ?: 0
                val next = when {
                    // An absolute total wins over a delta, and a negative total is clamped to 0.
                    total != null -> maxOf(0, total)
                    delta != 0 -> maxOf(0, prev + delta)
                    else -> prev
                }
                if (next != prev || total != null) {
                    // Also written when an absolute total equals prev, so the cache receives every
                    // total that was reported.
                    _quotaTotal.value = next
                    repo.cache.saveQuotaTotal(next)
                }
                val visible = quotaPresentationVisible
                Log.i(
                    TAG,
                    "额度失效信号 origin=${event.origin} total=$total delta=$delta prev=$prev visible=$visible",
                )
                if (shouldCheckQuotaArrival(quotaPresentationVisible, total, delta, prev)) {
                    // Example with prev 3. Total 5 and delta 2 is an arrival: a visible page runs
                    // the full check and a hidden one only probes. Total 2 and delta -1 triggers
                    // neither. An event with neither field still counts as a signal, because total
                    // is null and delta defaults to 0.
                    checkQuotaArrival()
                } else if (shouldMarkQuotaDirty(total, delta, prev)) {
                    probeQuotaDirty()
                }
            },
        )
        viewModelScope.launch {
            // Reloads from the cache and adds the event's id, so the card shows as pending even if
            // the cache does not list it yet.
            MirrorEvents.pending.collect { event ->
                _pendingIds.value = repo.cache.loadPendingMirrors().toSet() + event.diaryId
            }
        }
        viewModelScope.launch {
            // A finished report leaves the pending set in both the repo and memory, and is marked
            // unseen in the cache. The unseen set is then reread so memory matches the cache.
            MirrorEvents.arrived.collect { event ->
                repo.removePendingMirror(event.diaryId)
                _pendingIds.value = _pendingIds.value - event.diaryId
                repo.cache.markUnseenReport(event.diaryId)
                _unseenIds.value = repo.cache.loadUnseenReports().toSet()
            }
        }
        viewModelScope.launch {
            // A failure only clears the pending mark; no unseen mark is added.
            MirrorEvents.failed.collect { id ->
                repo.removePendingMirror(id)
                _pendingIds.value = _pendingIds.value - id
            }
        }
    }

    // Memory and cache are updated together, so the flag read at the next construction matches.
    private fun markQuotaDirty() {
        _quotaDirty.value = true
        repo.cache.setQuotaDirty()
    }

    fun clearQuotaDirty() {
        _quotaDirty.value = false
        repo.cache.clearQuotaDirty()
    }

    /** 用户已看到小册内容，清除额度脏标。 */
    fun onBookletEntered() {
        clearQuotaDirty()
    }

    /** 从缓存恢复待生成/未读标记，仍有待生成时续跑。 */
    fun resumePendingMirrors() {
        // Both sets are replaced wholesale from the cache, dropping any in-memory-only changes.
        _pendingIds.value = repo.cache.loadPendingMirrors().toSet()
        _unseenIds.value = repo.cache.loadUnseenReports().toSet()
        // The resume service is started only when something is still pending.
        if (_pendingIds.value.isNotEmpty()) mirrorResume.resumePending()
    }

    /** 按缓存中的关联结果与报告刷新条目的镜像阶段。 */
    fun refreshMirrorStageFromCache() {
        // Promotes cards whose cached companion data or cached report shows the mirror is usable.
        // Flags only move upward and clarity never drops.
        val cur = _entries.value
        var changed = false
        val next = cur.map { e ->
            val realId = when {
                // A positive id is used as it is, and a placeholder id is looked up in
                // createStore. An unresolved id or a non-positive result leaves the entry
                // unchanged.
                e.id > 0 -> e.id
                else -> createStore.resolvedRealIdIfKnown(e.id)
            }?.takeIf { it > 0 } ?: return@map e
            val comp = repo.cache.loadCompanion(realId)
            val cachedReport = repo.cachedMirrorReport(realId)
            val hasReport = !cachedReport.isNullOrEmpty()
            // The higher of the memory and companion values. Example: memory 40 and companion 55
            // gives 55.
            val clarity = maxOf(e.mirrorClarityPercent ?: 0, comp?.mirrorClarityPercent ?: 0)
            // Entries with no report, no openable companion and clarity under 50 are left alone.
            // Example: memory 40 and companion 30 with no report stays unchanged.
            val belowThreshold = !hasReport && !(comp?.canOpen == true) && clarity < 50
            if (belowThreshold) return@map e
            val usable = (comp?.canOpen == true) || hasReport
            val promoted = e.copy(
                complete = if (usable) 1 else e.complete,
                mirrorUsed = if (hasReport) 1 else e.mirrorUsed,
                mirrorLocked = if (hasReport) true else e.mirrorLocked,
                mirrorReport = cachedReport ?: e.mirrorReport,
                mirrorClarityPercent = clarity,
                mirrorStage = when {
                    // A cached report means "done"; otherwise an entry whose resolved stage is
                    // "draft" moves to "ready".
                    hasReport -> "done"
                    e.mirrorStageResolved == "draft" -> "ready"
                    else -> e.mirrorStage
                },
            )
            // Data-class equality finds real changes, so the list and cache are rewritten only
            // when some entry actually moved.
            if (promoted != e) changed = true
            promoted
        }
        if (changed) {
            _entries.value = next
            saveCache()
        }
    }

    /**
     * DIARY 事件中的清晰度 / 可打开 / 阶段 / 报告落到对应条目（含已解析的 tempId）。
     */
    internal fun applyDiaryStateEvent(event: DataEvent) {
        // Events without a numeric diaryId are ignored.
        val diaryId = (event.payload["diaryId"] as? Number)?.toLong() ?: return
        // Missing clarity counts as 0, and out-of-range values are clamped; for example 130
        // becomes 100.
        val clarity = ((event.payload["clarity"] as? Number)?.toInt() ?: 0).coerceIn(0, 100)
        val canOpen = event.payload["canOpen"] as? Boolean ?: false
        val stage = event.payload["stage"] as? String
        val reportText = event.payload["report"] as? String
        // Only a stage of "done" is read from the event; other stage strings never reach the
        // entry, which keeps its stage or turns "draft" into "ready".
        val complete =
            stage == "done" ||
            reportText?.isNotEmpty() == true
        val reached50 = complete || canOpen || clarity >= 50
        // Events below the threshold are dropped. Example: clarity 49, canOpen false, no "done"
        // stage and no report leaves every card as it is.
        if (!reached50) return
        val cur = _entries.value
        var changed = false
        val next = cur.map { e ->
            val matches = e.id == diaryId || (e.id < 0 && createStore.resolvedRealIdIfKnown(e.id) == diaryId)
            if (!matches) return@map e
            // Clarity never goes down: memory 70 and event 60 stays at 70.
            val nextClarity = maxOf(e.mirrorClarityPercent ?: 0, clarity)
            val usable = canOpen || complete
            val promoted = e.copy(
                complete = if (usable) 1 else e.complete,
                mirrorUsed = if (complete) 1 else e.mirrorUsed,
                mirrorLocked = if (complete) true else e.mirrorLocked,
                mirrorReport = reportText ?: e.mirrorReport,
                mirrorClarityPercent = nextClarity,
                mirrorStage = if (complete) "done" else {
                    if (e.mirrorStageResolved == "draft") "ready" else e.mirrorStage
                },
            )
            if (promoted != e) changed = true
            promoted
        }
        if (changed) {
            _entries.value = next
            saveCache()
        }
    }

    // Either side's 1 wins; otherwise the network value is used, falling back to local when it is
    // null. Examples: local 1 and net 0 give 1; local 0 and net null give 0.
    private fun mergeUnlocked(local: Int?, net: Int?): Int? = if (local == 1 || net == 1) 1 else net ?: local
    // Same rule for Boolean flags: true on either side wins, otherwise network then local.
    private fun mergeUnlockedBool(local: Boolean?, net: Boolean?): Boolean? = if (local == true || net == true) true else net ?: local

    /** 两侧已知进度的展示进度以较高值为准；任一侧缺失时取另一侧。 */
    private fun mergeClarity(local: Int?, net: Int?): Int? = when {
        local == null -> net
        // Example: local 60 and net 40 give 60; local null and net 40 give 40.
        net != null -> maxOf(local, net)
        else -> local
    }

    /**
     * 本地与网络正文是否指同一篇：完全相同，或去首尾空白后较短者不少于
     * [MIN_EFFECTIVE_CONTENT_LENGTH] 字且互为前缀。
     */
    private fun contentMatches(local: String?, network: String?): Boolean {
        // A blank side never matches, so empty placeholders are never treated as duplicates.
        if (local.isNullOrBlank() || network.isNullOrBlank()) return false
        // The raw strings are compared before trimming, so identical short texts still match.
        if (local == network) return true
        val trimmedLocal = local.trim()
        val trimmedNetwork = network.trim()
        val minLen = minOf(trimmedLocal.length, trimmedNetwork.length)
        // Example: "abc" against "abcdef" fails because the shorter trimmed text has 3 < 20
        // characters. A 25-character text against the same text with more appended passes on to
        // the prefix test.
        if (minLen < MIN_EFFECTIVE_CONTENT_LENGTH) return false
        return trimmedLocal.startsWith(trimmedNetwork) || trimmedNetwork.startsWith(trimmedLocal)
    }

    /** entries 全量快照持久化，内存缺失的字段以缓存中同 id 条目兜底。 */
    internal fun saveCache() {
        synchronized(cacheLock) {
            // With no folder open, nothing is persisted.
            val fid = folderId ?: return
            val currentMemory = _entries.value
            val cacheEntries = repo.cache.loadDiaries(fid).orEmpty()
            // The saved list has exactly the ids in memory, in memory order. Ids that exist only
            // in the cache are not written back.
            val merged = currentMemory.map { diary ->
                val cacheOld = cacheEntries.firstOrNull { it.id == diary.id }
                    ?: return@map diary  // cache 里没有（如离线新建的 diary）→ 内存为准
                val hasValidContent = !diary.content.isNullOrBlank()
                val isNewerInDb = !cacheOld.content.isNullOrBlank()
                // 内存正文为空而缓存有正文时，正文与标题取缓存
                val useCacheContent = !hasValidContent && isNewerInDb
                // When the cache's content is used, its title comes with it even if blank;
                // otherwise a blank memory title falls back to the cache title.
                val displayTitle = when {
                    useCacheContent -> cacheOld.title
                    else -> diary.title?.takeIf { it.isNotBlank() } ?: cacheOld.title
                }
                // Every other field that is null in memory falls back to the cached value. Both
                // timestamps take the later of the two via latestTimestamp.
                diary.copy(
                    title = displayTitle,
                    content = if (useCacheContent) cacheOld.content else diary.content,
                    contentRich = if (useCacheContent) cacheOld.contentRich else diary.contentRich,
                    diaryDate = diary.diaryDate ?: cacheOld.diaryDate,
                    charCount = diary.charCount ?: cacheOld.charCount,
                    status = diary.status ?: cacheOld.status,
                    complete = diary.complete ?: cacheOld.complete,
                    mirrorUsed = diary.mirrorUsed ?: cacheOld.mirrorUsed,
                    mirrorLocked = diary.mirrorLocked ?: cacheOld.mirrorLocked,
                    mirrorReport = diary.mirrorReport ?: cacheOld.mirrorReport,
                    mirrorClarityPercent = diary.mirrorClarityPercent ?: cacheOld.mirrorClarityPercent,
                    mirrorStage = diary.mirrorStage ?: cacheOld.mirrorStage,
                    createdAt = diary.createdAt ?: cacheOld.createdAt,
                    updatedAt = repo.cache.latestTimestamp(cacheOld.updatedAt, diary.updatedAt),
                    contentUpdatedAt = repo.cache.latestTimestamp(cacheOld.contentUpdatedAt, diary.contentUpdatedAt),
                )
            }
            repo.cache.saveDiaries(merged, fid)
            merged.forEach { entry ->
                if (!entry.content.isNullOrBlank() || entry.contentRich != null) {
                    repo.cache.saveDiaryDetail(entry)
                }
            }
            val first = merged.firstOrNull()
            Log.d(TAG, "💾 saveCache 写入 ${merged.size} 条 (folderId=$fid)" + (if (first != null) " 首条 id=${first.id} content=${first.content?.take(30)}" else ""))
        }
    }

    /** 进入笔记本——cache-first */
    fun load(folderId: Long?) {
        // Set first so that getDeletedIds, saveCache and the merge below all use the new folder.
        this.folderId = folderId
        // 取消上一轮加载，让新 folderId 的请求能正常发出
        loadJob?.cancel()
        loadJob = null

        // Step 0：恢复 deletedIds
        val fid = folderId ?: 0
        val cachedDeleted = repo.cache.loadDeletedIds(fid)
        if (cachedDeleted.isNotEmpty()) {
            // Cached ids are added to the process bucket, never replace it, so deletions made in
            // this process are kept.
            getDeletedIds().addAll(cachedDeleted)
            Log.d(TAG, "📖 load() 恢复 deletedIds: $cachedDeleted")
        }

        // Step 1：cache-first
        val fromCache = repo.cachedDiaries(folderId)
        // A missing cache gives an empty list, so the previous folder's cards disappear at once.
        _entries.value = fromCache ?: emptyList()
        Log.d(TAG, "📖 load() cache-first → ${_entries.value.size} 条 (folderId=$folderId)")

        // Step 2：网络
        loadJob = viewModelScope.launch {
            // A failure is only logged; entries stay as the cache-first list, and loaded is still
            // set afterwards.
            runCatching { repo.list(folderId, size = DEFAULT_PAGE_SIZE) }
                .onSuccess { fresh ->
                    Log.d(TAG, "📡 load() 网络返回 ${fresh.records.size} 条")
                    // Read after the request returns, so edits made while it was in flight take
                    // part in the merge.
                    val current = _entries.value
                    val netIds = fresh.records.map { it.id }.toSet()
                    // 不足一页 → 网络返回即权威全集
                    val isFullSet = fresh.records.size < DEFAULT_PAGE_SIZE
                    // 本地独有条目：已升格且在网络的占位卡裁掉；网络已含的真卡交给网络侧；
                    // 权威全集不含且非刚建的真卡裁掉
                    val filteredCurrent = current.filter { diary ->
                        if (diary.id < 0) {
                            val realId = createStore.resolvedRealIdIfKnown(diary.id)
                            if (realId != null && realId in netIds) {
                                Log.d(TAG, "📖 load() 裁占位卡 tempId=${diary.id} → realId=$realId 已在网络")
                                false
                            } else {
                                true
                            }
                        } else if (diary.id in netIds) {
                            // Real ids present in the network page are dropped here; the network
                            // copy, merged with the local one, takes their place.
                            false
                        } else if (isFullSet && !createStore.isRecentlyCreated(diary.id)) {
                            // Only with a full set: a real id the network no longer lists and that
                            // createStore does not report as recently created is treated as stale.
                            Log.d(TAG, "📖 load() 裁陈旧残影 id=${diary.id}（权威全集已不含）")
                            false
                        } else {
                            true
                        }
                    }
                    // 内容保护：本地有正文时保留本地正文/标题，其余字段按规则合并
                    val freshWithProtection = fresh.records.map { diary ->
                        val local = current.firstOrNull { it.id == diary.id }
                        // Local non-blank content keeps the local title, content and rich content,
                        // even when the network has different text.
                        if (local != null) {
                            val hasValidContent = !local.content.isNullOrBlank()
                            diary.copy(
                                title = if (hasValidContent) local.title else diary.title,
                                content = if (hasValidContent) local.content else diary.content,
                                contentRich = if (hasValidContent) local.contentRich else diary.contentRich,
                                diaryDate = local.diaryDate ?: diary.diaryDate,
                                charCount = local.charCount ?: diary.charCount,
                                status = local.status ?: diary.status,
                                complete = mergeUnlocked(local.complete, diary.complete),
                                mirrorUsed = mergeUnlocked(local.mirrorUsed, diary.mirrorUsed),
                                mirrorLocked = mergeUnlockedBool(local.mirrorLocked, diary.mirrorLocked),
                                mirrorReport = local.mirrorReport ?: diary.mirrorReport,
                                mirrorClarityPercent = mergeClarity(local.mirrorClarityPercent, diary.mirrorClarityPercent),
                                mirrorStage = diary.mirrorStage ?: local.mirrorStage,
                                createdAt = local.createdAt ?: diary.createdAt,
                                updatedAt = repo.cache.latestTimestamp(local.updatedAt, diary.updatedAt),
                                contentUpdatedAt = repo.cache.latestTimestamp(local.contentUpdatedAt, diary.contentUpdatedAt),
                            )
                        } else diary
                    }

                    // title / content repair：网络条目正文为空时，用对应占位卡（按 realId 或标题）的正文补齐
                    val filteredTitleMap = filteredCurrent.filter { it.id < 0 && !it.title.isNullOrBlank() && it.title != "无题" }
                        .associateBy { it.title!! }
                    // Placeholders keyed by their resolved real id. Together with the title map,
                    // they backfill blank network entries.
                    val rehomeMap = filteredCurrent.filter { it.id < 0 }
                        .mapNotNull { orphan -> createStore.resolvedRealIdIfKnown(orphan.id)?.let { it to orphan } }
                        .toMap()
                    // Only positive ids with blank content and a found source get filled. A match
                    // by real id takes precedence over a match by title.
                    val repaired = freshWithProtection.map { entry ->
                        val src = rehomeMap[entry.id] ?: entry.title?.let { filteredTitleMap[it] }
                        when {
                            entry.id > 0 && entry.content.isNullOrBlank() && src != null -> {
                                // Rich content is filled separately, so a source with text but no
                                // rich content keeps the network's rich content.
                                val newContent = src.content ?: entry.content
                                entry.copy(
                                    content = newContent,
                                    contentRich = src.contentRich ?: entry.contentRich,
                                )
                            }
                            else -> entry
                        }
                    }
                    // 占位卡去重：已升格、正文与网络条目吻合、或标题已被网络条目占用的占位卡不再保留
                    val alreadyHasTitles = repaired.filter { it.id > 0 && !it.title.isNullOrBlank() && it.title != "无题" }
                        .mapNotNull { it.title }.toSet()
                    val remainingLocal = mutableListOf<DiaryDTO>()
                    for (entry in filteredCurrent) {
                        // Only placeholders are checked here; local entries with real ids that
                        // survived the filter are always kept.
                        if (entry.id < 0) {
                            val realResolved = createStore.resolvedRealIdIfKnown(entry.id)
                            if (realResolved != null && realResolved in netIds) continue
                            // A placeholder whose text matches any real network entry (see
                            // contentMatches) is treated as already uploaded.
                            val alreadyExists = repaired.any { it.id > 0 && contentMatches(entry.content, it.content) }
                            if (alreadyExists) continue
                            // "无题" and blank titles never count as duplicates.
                            val duplicateTitle = !entry.title.isNullOrBlank() && entry.title != "无题" && entry.title in alreadyHasTitles
                            if (duplicateTitle) continue
                        }
                        remainingLocal.add(entry)
                    }
                    // 在途建库压制：仍有正在创建的占位卡时，暂不展示同等数量的新出现真卡
                    val currentIds = current.map { it.id }.toSet()
                    // Counts only placeholders that createStore still reports as being created.
                    val creatingCount = remainingLocal.count { it.id < 0 && createStore.isCreating(it.id) }
                    // Hides as many network entries as there are in-flight placeholders, picking
                    // new, unmapped ids by highest id. Example: 1 creating placeholder, and the
                    // network brings unseen ids 101 and 105. Then 105 is hidden for this round and
                    // 101 is shown.
                    val suppressedIds: Set<Long> = if (creatingCount == 0) {
                        emptySet()
                    } else {
                        val knownRealIds = createStore.knownRealIds()
                        repaired.filter { it.id > 0 && it.id !in currentIds && it.id !in knownRealIds }
                            .sortedByDescending { it.id }
                            .take(creatingCount)
                            .map { it.id }
                            .toSet()
                    }
                    if (suppressedIds.isNotEmpty()) {
                        Log.d(TAG, "📖 load() 在途建库压制新真卡一轮: $suppressedIds (在途占位 $creatingCount 张)")
                    }
                    // Local survivors come first and network entries after, then deleted ids are
                    // removed. distinctBy keeps the first copy of each id.
                    val committedEntries = (remainingLocal + repaired.filter { it.id !in suppressedIds })
                        .filter { it.id !in getDeletedIds() }
                        .onEach { entry ->
                            if (entry.id > 0 && entry.id !in netIds && createStore.isRecentlyCreated(entry.id)) {
                                Log.d(TAG, "📖 load() 保留刚建条目 id=${entry.id}")
                            }
                        }
                        .distinctBy { it.id }
                    // The merge is committed and persisted before the repair steps below, and each
                    // repair writes again.
                    _entries.value = committedEntries
                    saveCache()
                    Log.d(TAG, "📖 load() merge 完成 → ${committedEntries.size} 条")

                    // ★ 摘除：已确认完成但仍卡在生成中的残留
                    val extraStuck = _entries.value.filter { it.mirrorLocked == true && it.id in _pendingIds.value }
                    if (extraStuck.isNotEmpty()) {
                        Log.d(TAG, "📖 load() 摘除已确认完成但仍卡在生成中的残留: ${extraStuck.map { it.id }}")
                        _pendingIds.value -= extraStuck.map { it.id }.toSet()
                        extraStuck.forEach { repo.removePendingMirror(it.id) }
                    }

                    // ★ content 为空的条目：先用详情缓存补完，否则后台拉取详情
                    val needContent = _entries.value.filter { it.id > 0 && it.content.isNullOrBlank() && !createStore.isRecentlyCreated(it.id) }
                    if (needContent.isNotEmpty()) {
                        Log.d(TAG, "📡 load() 需补完内容: ${needContent.size} 条 ids=${needContent.map { it.id }}")
                        needContent.forEach { orphan ->
                            val cached = repo.cache.loadDiaryDetail(orphan.id)
                            if (cached != null && !cached.content.isNullOrBlank()) {
                                _entries.value = _entries.value.map { diary ->
                                    if (diary.id == orphan.id) diary.copy(
                                        content = cached.content ?: diary.content,
                                        contentRich = cached.contentRich ?: diary.contentRich,
                                        title = cached.title ?: diary.title,
                                        mirrorReport = cached.mirrorReport ?: diary.mirrorReport,
                                        mirrorLocked = cached.mirrorLocked ?: diary.mirrorLocked,
                                        createdAt = cached.createdAt ?: diary.createdAt,
                                        updatedAt = repo.cache.latestTimestamp(diary.updatedAt, cached.updatedAt),
                                        contentUpdatedAt = repo.cache.latestTimestamp(diary.contentUpdatedAt, cached.contentUpdatedAt),
                                    ) else diary
                                }
                                saveCache()
                                Log.d(TAG, "📡 load() 缓存补完 diaryId=${orphan.id}")
                            } else {
                                // Launched in viewModelScope rather than as a child of loadJob, so
                                // a later load() does not cancel these fetches. Failures are
                                // ignored silently.
                                viewModelScope.launch {
                                    runCatching { repo.getDiary(orphan.id) }
                                        .onSuccess { detail ->
                                            _entries.value = _entries.value.map { diary ->
                                                if (diary.id == orphan.id) diary.copy(
                                                    content = detail.content ?: diary.content,
                                                    contentRich = detail.contentRich ?: diary.contentRich,
                                                ) else diary
                                            }
                                            saveCache()
                                        }
                                }
                            }
                        }
                    }

                    // ★ deletedIds 清理：网络已不含的 id 视为删除已确认
                    if (getDeletedIds().isNotEmpty()) {
                        // Ids missing from this page are taken as confirmed deleted. Example:
                        // deleted {7, 9} with a page containing only 9 clears 7 and keeps 9.
                        val stale = getDeletedIds().filter { it !in netIds }.toSet()
                        if (stale.isNotEmpty()) {
                            getDeletedIds().removeAll(stale)
                            repo.cache.saveDeletedIds(getDeletedIds(), fid)
                            Log.d(TAG, "📖 load() 网络确认已删 → 清理 deletedIds: $stale")
                        }
                    }
                }
                .onFailure { e ->
                    Log.e(TAG, "load() 网络失败: ${e.message}", e)
                }
            // 本轮加载结束（无论成败）
            _loaded.value = true
        }

        // Runs alongside the list request and does not depend on its result.
        loadQuota()
    }

    /**
     * 笔记本下日记的日历：先用已拉取的 entries 填日历点，再后台拉取校正。
     */
    fun openCalendar(folderId: Long?) {
        // ── 即时展示：用已拉取的 entries 填充日历点 + 天数据 ──
        val localDates = _entries.value.mapNotNull { it.diaryDate?.take(DAY_KEY_LENGTH) }.toSet()
        _calendarDates.value = localDates
        // LocalDate.toString gives the ISO day format, which matches the startsWith filter in
        // loadCalendarResults.
        loadCalendarResults(folderId, LocalDate.now().toString())
        // ── 后台拉数据校正 ──
        calendarDatesJob?.cancel()
        // Claims a new generation; an older fetch that is still running can no longer write.
        val generation = ++calendarDatesGeneration
        calendarDatesJob = viewModelScope.launch {
            // Tombstones are taken once, before the fetch, and applied to its result.
            val tombstones = calendarTombstones(folderId)
            try {
                // Only the first CALENDAR_WINDOW_SIZE records are used, so days found only beyond
                // that window get no dot.
                val pageData = repo.list(folderId = folderId, page = 1, size = CALENDAR_WINDOW_SIZE)
                if (generation == calendarDatesGeneration) {
                    _calendarDates.value = pageData.records
                        .filter { it.id !in tombstones }
                        .mapNotNull { it.diaryDate?.take(DAY_KEY_LENGTH) }
                        .toSet()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a superseded job stops instead of being treated as a
                // network failure.
                throw e
            } catch (_: Throwable) {
                // 网络失败保持内存即时值
            }
        }
    }

    /** 加载 calendar 底部列表：先内存即时 → 后台拉取覆盖 */
    fun loadCalendarResults(folderId: Long?, date: String?) {
        // Both cancellation and the generation check below are needed, since a reply may already
        // be in hand when cancel is called.
        calendarResultsJob?.cancel()
        val generation = ++calendarResultsGeneration
        val tombstones = calendarTombstones(folderId)
        // ── 即时展示：从内存过滤当前日 ──
        val localEntries = _entries.value
        var localFiltered = localEntries.filter { it.id !in tombstones }
        // A null date keeps every non-deleted entry.
        if (date != null) {
            localFiltered = localFiltered.filter {
                it.diaryDate?.startsWith(date) == true
            }
        }
        _calendarResults.value = localFiltered.take(CALENDAR_PAGE_SIZE)
        // The spinner shows only when memory had nothing. Example: 3 local rows for the day show
        // at once with loading false.
        _calendarLoading.value = _calendarResults.value.isEmpty()
        // ── 后台拉取覆盖 ──
        calendarResultsJob = viewModelScope.launch {
            try {
                val pageData = repo.list(folderId = folderId, date = date, page = 1, size = CALENDAR_PAGE_SIZE)
                if (generation == calendarResultsGeneration) {
                    val filtered = pageData.records.filter { it.id !in tombstones }
                    // 用当前内存中的内容补充网络返回（content 可能为 null）
                    val localMap = localEntries.associateBy { it.id }
                    _calendarResults.value = filtered.map { net ->
                        val local = localMap[net.id]
                        if (local != null) net.copy(
                            content = net.content ?: local.content,
                            contentRich = net.contentRich ?: local.contentRich,
                        ) else net
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // 网络失败保持内存即时值，不报错不闪
            } finally {
                // Only the current generation clears the flag; a cancelled older call leaves it to
                // the newer one.
                if (generation == calendarResultsGeneration) _calendarLoading.value = false
            }
        }
    }

    /** 日历需排除的 id：待删队列 + 缓存中的已删 + 进程内已删。 */
    private fun calendarTombstones(folderId: Long?): Set<Long> {
        // Bucket 0 for a null folder, the same key used by load and getDeletedIds.
        val fid = folderId ?: 0
        return repo.cache.loadPendingDeletes().toSet() +
            repo.cache.loadDeletedIds(fid) +
            deletedIdsByFolder[fid].orEmpty()
    }

    /** 清除单条未读标记 */
    fun clearUnseen(diaryId: Long) {
        // The cache is written first and then reread, so memory always mirrors the cached set.
        repo.cache.clearUnseenReport(diaryId)
        _unseenIds.value = repo.cache.loadUnseenReports().toSet()
    }

    /** 从缓存刷新 unseen 状态 */
    fun refreshUnseen() {
        _unseenIds.value = repo.cache.loadUnseenReports().toSet()
    }

    fun loadQuota() {
        // Fire-and-forget; a failed or rejected fetch leaves the total and the bus untouched.
        viewModelScope.launch {
            // 请求前先取 ticket；saveQuotaSnapshot 按 ticket 校验，未写入时不更新总数也不广播
            val ticket = repo.cache.quotaTicket()
            // Read before the request, so delta covers the change this fetch found. Example: prev
            // 3 and total 5 post a delta of 2.
            val prev = _quotaTotal.value
            val lots = runCatching { repo.mirrorQuotaLots() }.getOrNull() ?: return@launch
            // A null remainingCount counts as 0. Example: lots with 2, null and 3 sum to 5.
            val total = lots.sumOf { it.remainingCount ?: 0 }
            if (repo.cache.saveQuotaSnapshot(total, lots, ticket)) {
                _quotaTotal.value = total
                DataEventBus.post(
                    DataDomain.MIRROR_QUOTA,
                    origin = DataEventOrigin.LOCAL,
                    payload = mapOf("total" to total, "delta" to (total - prev)),
                )
            }
        }
    }

    /** 先把缓存中的额度总数同步到 UI，再在额度数据过期时刷新。 */
    fun resumeQuotaCheck() {
        // Copies the cached total first, so the UI is current before any network call.
        repo.cache.loadQuotaTotal()?.let { cached ->
            if (_quotaTotal.value != cached) _quotaTotal.value = cached
        }
        viewModelScope.launch {
            // checkQuotaArrival runs only if the gate invokes the block, and it returns at once
            // while the banner area is hidden.
            SceneRefreshGate.refreshIfStale(DataDomain.MIRROR_QUOTA) {
                checkQuotaArrival()
            }
        }
    }

    fun setQuotaPresentationVisible(visible: Boolean) {
        // Hiding cancels the loop; the lot on screen has not been recorded yet, so it plays again
        // next time. The completion handler sees visible false and does not re-run.
        quotaPresentationVisible = visible
        if (visible) {
            checkQuotaArrival()
        } else {
            quotaArrivalJob?.cancel()
            quotaArrivalJob = null
            _quotaToast.value = null
        }
    }

    /** 拉取额度 lots，未展示过的额度逐枚播放到账横幅。 */
    fun checkQuotaArrival() {
        if (!quotaPresentationVisible) return
        // During a running loop, a later run is scheduled and a dirty probe starts, so new lots
        // still raise the flag.
        if (quotaArrivalJob?.isActive == true) {
            // 播放进行中：结束后重查一次，先探测脏标
            quotaRecheckPending = true
            probeQuotaDirty()
            return
        }
        quotaArrivalJob = viewModelScope.launch {
            // The ticket is taken before the request, so a snapshot saved meanwhile makes this
            // result rejected.
            val ticket = repo.cache.quotaTicket()
            val lots = runCatching { repo.mirrorQuotaLots() }.getOrNull() ?: return@launch
            val total = lots.sumOf { it.remainingCount ?: 0 }
            // A rejected snapshot ends the run: no total update and no banner.
            if (!repo.cache.saveQuotaSnapshot(total, lots, ticket)) return@launch
            _quotaTotal.value = total
            val shownSet = repo.cache.loadShownQuotaLotIds()
            // A null shown set means no record was ever made, which is different from an empty
            // set.
            val firstRun = shownSet == null
            val shown = shownSet.orEmpty()
            val fresh = lots.filter { it.id !in shown }
            Log.i(TAG, "checkQuotaArrival lots=${lots.map { "${it.id}(${it.remark ?: "?"}/t${it.totalCount}/r${it.remainingCount})" }} shownN=${shown.size} fresh=${fresh.map { it.id }} firstRun=$firstRun")
            // 首轮无已展示记录：只建基线，不播横幅、不标脏
            if (firstRun) {
                // Every current lot becomes the baseline, so existing quota never shows as newly
                // arrived.
                repo.cache.saveShownQuotaLotIds(lots.map { it.id }.toSet())
                return@launch
            }
            if (fresh.isNotEmpty()) markQuotaDirty()
            // Each lot is shown for 3 s, hidden, recorded, then followed by a 300 ms gap. Example:
            // 2 fresh lots take about 6.6 s.
            for (lot in fresh) {
                Log.i(TAG, "额度到账横幅: ${quotaArrivalText(lot)}")
                _quotaToast.value = quotaArrivalText(lot)
                delay(DISPLAY_DURATION_MS)
                // 播一枚收一枚：播完即记入已展示集合
                _quotaToast.value = null
                // The shown set is reread each time, so ids recorded by other runs are kept.
                repo.cache.saveShownQuotaLotIds(
                    repo.cache.loadShownQuotaLotIds().orEmpty() + lot.id,
                )
                delay(300)
            }
        }.also { currentArrival ->
            currentArrival.invokeOnCompletion {
                if (quotaRecheckPending && quotaPresentationVisible) {
                    quotaRecheckPending = false
                    checkQuotaArrival()
                }
            }
        }
    }

    private fun probeQuotaDirty() {
        // Only one probe runs at a time; later calls while it is active are dropped.
        if (quotaDirtyProbeJob?.isActive == true) return
        quotaDirtyProbeJob = viewModelScope.launch {
            val ticket = repo.cache.quotaTicket()
            runCatching { repo.mirrorQuotaLots() }.getOrNull()?.let { lots ->
                val total = lots.sumOf { it.remainingCount ?: 0 }
                if (repo.cache.saveQuotaSnapshot(total, lots, ticket)) {
                    _quotaTotal.value = total
                    val shown = repo.cache.loadShownQuotaLotIds()
                    // 无已展示记录时不视为新到账
                    val fresh = lots.filter { shown != null && it.id !in shown }
                    Log.i(TAG, "probeQuotaDirty lots=${lots.map { it.id }} shownN=${shown?.size} fresh=${fresh.map { it.id }}")
                    // The shown set is not updated here, so the banner for these lots still plays
                    // later.
                    if (fresh.isNotEmpty()) markQuotaDirty()
                }
            }
        }
    }

    private fun quotaArrivalText(lot: MirrorQuotaLot): String = MirrorQuotaPresentation.arrivalText(lot)

    // ── upsertEntry ──

    fun upsertEntry(title: String, body: String, contentRich: String?, diaryId: Long, contentUpdatedAt: String?) {
        // With no folder open the edit is dropped, not kept in memory.
        val localFolderId = folderId ?: run {
            Log.w(TAG, "upsertEntry 跳过 — folderId=null diaryId=$diaryId")
            return
        }
        val current = _entries.value.toMutableList()
        // A blank title becomes the first 20 characters of the body; a shorter body is used whole.
        val displayTitle = title.ifBlank { body.take(DEFAULT_TITLE_LENGTH) }

        val existingIdx = current.indexOfFirst { it.id == diaryId }
        if (existingIdx >= 0) {
            val old = current[existingIdx]
            // An existing card is updated in place and keeps its position. contentUpdatedAt takes
            // the later of the old and new values.
            val updated = old.copy(
                title = displayTitle,
                content = body,
                contentRich = contentRich,
                contentUpdatedAt = repo.cache.latestTimestamp(old.contentUpdatedAt, contentUpdatedAt),
            )
            current[existingIdx] = updated
            Log.d(TAG, "✏️ upsertEntry 更新 idx=$existingIdx diaryId=$diaryId contentLen=${body.length}")
        } else {
            val now = Date()
            // Locale.US keeps ASCII digits in the stored date strings whatever the device locale.
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
            val createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
            // 新建时沿用缓存中同 id 条目的已有字段
            val existing = repo.cache.loadDiaries(localFolderId)?.firstOrNull { it.id == diaryId }
            // The caller's timestamp wins, then the cached one, then the creation time.
            val resolvedContentUpdatedAt =
                contentUpdatedAt ?: existing?.contentUpdatedAt ?: createdAt
            current.add(0, DiaryDTO(
                id = diaryId,
                folderId = localFolderId,
                title = displayTitle,
                diaryDate = existing?.diaryDate ?: dateStr,
                content = body,
                contentRich = contentRich,
                charCount = existing?.charCount,
                status = existing?.status,
                complete = existing?.complete,
                mirrorUsed = existing?.mirrorUsed,
                mirrorLocked = existing?.mirrorLocked,
                mirrorReport = existing?.mirrorReport,
                mirrorClarityPercent = existing?.mirrorClarityPercent,
                mirrorStage = existing?.mirrorStage,
                createdAt = existing?.createdAt ?: createdAt,
                updatedAt = existing?.updatedAt,
                contentUpdatedAt = resolvedContentUpdatedAt,
            ))
            Log.d(TAG, "➕ upsertEntry 新建 idx=0 diaryId=$diaryId")
        }

        // distinctBy keeps the first copy, so the card just inserted at index 0 wins over a
        // duplicate.
        _entries.value = current.distinctBy { it.id }
        saveCache()
    }

    fun upgradeTempEntry(tempId: Long, realId: Long) {
        // The mapping is recorded before the folder check, so it exists even when no notebook is
        // open.
        createStore.resolveCreate(tempId, realId)
        if (folderId == null) {
            Log.w(TAG, "upgradeTempEntry 跳过 — folderId=null")
            return
        }
        val current = _entries.value.toMutableList()
        val tempIdx = current.indexOfFirst { it.id == tempId }
        if (tempIdx >= 0) {
            // 列表里已有 realId 卡：真卡正文为空时用占位卡回填，然后去掉占位卡，避免双卡
            val realIdx = current.indexOfFirst { it.id == realId }
            // Both cards are present: the real card is kept and the placeholder removed, so one
            // diary never shows twice.
            if (realIdx >= 0) {
                val temp = current[tempIdx]
                val newer = current[realIdx]
                // Placeholder text is copied only when the real card has none and the placeholder
                // has some.
                if (newer.content.isNullOrBlank() && !temp.content.isNullOrBlank()) {
                    current[realIdx] = newer.copy(
                        title = temp.title ?: newer.title,
                        content = temp.content,
                        contentRich = temp.contentRich ?: newer.contentRich,
                    )
                }
                current.removeAt(tempIdx)
                _entries.value = current
                saveCache()
                Log.d(TAG, "🔄 upgradeTempEntry tempId=$tempId → realId=$realId 真卡已在场 → 裁占位防双卡")
                return
            }
            // 占位卡原地升格为 realId，并合入缓存中的关联结果
            val companion = repo.cache.loadCompanion(realId)
            val old = current[tempIdx]
            // Companion clarity replaces the placeholder's value when present, even if it is
            // lower.
            val clarity = companion?.mirrorClarityPercent ?: old.mirrorClarityPercent
            val complete = if (companion?.complete == true) 1 else old.complete
            // Example: companion clarity 50 or canOpen true gives "ready"; otherwise the
            // placeholder's stage stays.
            val stage = if (companion?.canOpen == true || (companion?.mirrorClarityPercent ?: 0) >= 50) "ready" else old.mirrorStage
            // The id is swapped in place, keeping the card's position, text and other fields.
            current[tempIdx] = old.copy(
                id = realId,
                complete = complete,
                mirrorClarityPercent = clarity,
                mirrorStage = stage,
            )
            _entries.value = current
            saveCache()
            Log.d(TAG, "🔄 upgradeTempEntry tempId=$tempId → realId=$realId")
        } else {
            // 占位卡已被 load() merge 裁掉，只需上方的映射持久化
            Log.d(TAG, "🔄 upgradeTempEntry tempId=$tempId → realId=$realId (占位卡已裁，仅补持久化)")
        }
    }

    fun deleteEntry(diaryId: Long) {
        val localFolderId = folderId ?: return
        // Deleting an id that is already in the set is a no-op.
        if (!getDeletedIds().add(diaryId)) return
        // The deleted set is persisted before the card is removed, so load() filters it out even
        // if it returns from the network.
        repo.cache.saveDeletedIds(getDeletedIds(), localFolderId)
        _entries.value = _entries.value.filter { it.id != diaryId }
        repo.cache.removeDiary(diaryId, localFolderId)
        Log.d(TAG, "🗑 deleteEntry diaryId=$diaryId deletedIds=${getDeletedIds().size}")

        // The server-side delete runs in viewModelScope through the two-argument deleteEntry.
        viewModelScope.launch { deleteEntry(diaryId, localFolderId) }
    }

    companion object {
        private const val TAG = "DiaryDetailVM"
        /** 前缀比对所需的最短正文长度。 */
        private const val MIN_EFFECTIVE_CONTENT_LENGTH = 20

        /**
         * Also the threshold for a full set in load(): fewer records than this means the network
         * sent everything.
         */
        private const val DEFAULT_PAGE_SIZE = 50
        private const val CALENDAR_PAGE_SIZE = 50
        /**
         * Records scanned for calendar dots; a larger value than the day list page.
         */
        private const val CALENDAR_WINDOW_SIZE = 200
        /**
         * Characters of diaryDate that form the day key used for calendar dots.
         */
        private const val DAY_KEY_LENGTH = 10
        private const val DEFAULT_TITLE_LENGTH = 20
        private const val DISPLAY_DURATION_MS = 3_000L

        /** 按 folderId 分桶的已删 diaryId（进程级；持久化见 cache.saveDeletedIds）。 */
        private val deletedIdsByFolder = mutableMapOf<Long, MutableSet<Long>>()
    }
}
