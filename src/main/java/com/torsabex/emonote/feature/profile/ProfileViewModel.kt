/*
 * Backs the profile screen: it exposes identity, stats, membership, guide cards and a persisted
 * unlocked flag as StateFlows. Cached values are loaded first, and network loads then replace
 * them. Reloads are triggered by selecting the profile tab, by returning to the foreground, and by
 * data-invalidation events. Guide loads use a generation counter so that only the newest request
 * is applied. A membership timer fires at the server's gift refresh anchor, re-fetches membership
 * and mirror quota, and reschedules itself whenever the anchor changes.
 */
package com.torsabex.emonote.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.core.events.SceneRefreshGate
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.core.storage.LocalCache
import com.torsabex.emonote.feature.auth.data.AuthRepository
import com.torsabex.emonote.feature.common.ActionGuideBadge
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainTabSelection
import com.torsabex.emonote.feature.main.TabBarVisibility
import com.torsabex.emonote.feature.profile.data.MembershipRepository
import com.torsabex.emonote.feature.profile.data.MembershipStatus
import com.torsabex.emonote.feature.profile.data.ProfileRepository
import com.torsabex.emonote.feature.profile.data.UserStats
import com.torsabex.emonote.feature.service.data.CsRepository
import com.torsabex.emonote.feature.service.data.ServiceReportItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * 我的 ViewModel：身份、统计、会员状态与行动指南。
 *
 * 解锁标记以 JSON 布尔值存于本地缓存（键 "profile.unlocked"）。
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val authStore: AuthStore,
    private val repo: ProfileRepository,
    private val authRepo: AuthRepository,
    private val cs: CsRepository,
    private val cache: DiaryCacheStore,
    private val localCache: LocalCache,
    private val tabSel: MainTabSelection,
    private val tabBar: TabBarVisibility,
    private val badge: ActionGuideBadge,
    private val membershipRepo: MembershipRepository,
    private val diaryRepo: DiaryRepository,
) : ViewModel() {

    val nickname: StateFlow<String?> = authStore.nickname
    val uid: StateFlow<String?> = authStore.uid
    private val _stats = MutableStateFlow(UserStats())
    val stats: StateFlow<UserStats> = _stats.asStateFlow()
    /**
     * Seeded from the cache, so it can be null until the first fetch succeeds.
     */
    private val _membership = MutableStateFlow(cache.loadMembership())
    val membership: StateFlow<MembershipStatus?> = _membership.asStateFlow()
    private val _guides = MutableStateFlow<List<GuideCard>>(emptyList())
    val guides: StateFlow<List<GuideCard>> = _guides.asStateFlow()

    // 新指南标记由 badge 统一维护，此处只转投。
    val newGuideKeys: StateFlow<Set<String>> = badge.newKeys
    /**
     * Falls back to false when the key is missing or its stored text does not decode as a JSON
     * boolean.
     */
    private val _unlocked = MutableStateFlow(
        localCache.rawString(K_UNLOCKED)
            ?.let { raw -> runCatching { localCache.jsonInstance.decodeFromString<Boolean>(raw) }.getOrNull() }
            ?: false
    )
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    private var guideLoadJob: Job? = null
    /**
     * Bumped on each guide load; a result is applied only if its captured value still matches.
     */
    private var guideLoadGeneration = 0L
    private var membershipLoadJob: Job? = null
    private var membershipAnchorJob: Job? = null
    /**
     * Anchor string the current timer was set for; together with an active job, it lets a repeat
     * schedule for the same anchor be skipped.
     */
    private var scheduledMembershipAnchor: String? = null

    /**
     * Cached stats and reports are applied before any network call, so the screen has content
     * while the loads run.
     */
    init {
        cache.loadStats()?.let { _stats.value = it }
        cache.loadServiceReports()?.let { applyReports(it) }
        load()
        scheduleMembershipRefresh(_membership.value?.giftNextRefreshAt)
        loadMembership()

        // Guides and membership reload every time the profile tab is selected; identity and stats
        // reload only when the gate reports them stale.
        viewModelScope.launch {
            tabSel.selected.collect { tab ->
                if (tab == MainTab.PROFILE) {
                    loadGuides()
                    if (SceneRefreshGate.isStale(DataDomain.USER_STATS)) {
                        loadIdentity()
                        loadStats()
                    }
                    loadMembership()
                }
            }
        }
        // An optional nonzero diaryDelta is applied at once, clamped at zero (a count of 1 with
        // delta -3 gives 0), before the full reload.
        collectDataInvalidated(
            viewModelScope,
            DataDomain.USER_STATS,
            DataDomain.SERVICE_GUIDES,
        ) { event ->
            (event.payload["diaryDelta"] as? Int)?.takeIf { it != 0 }?.let { delta ->
                _stats.value = _stats.value.copy(diaryCount = max(0, _stats.value.diaryCount + delta))
            }
            load()
        }
        // Both membership and mirror quota events refresh membership.
        collectDataInvalidated(viewModelScope, DataDomain.MEMBERSHIP, DataDomain.MIRROR_QUOTA) {
            loadMembership()
        }
    }

    /**
     * Single-flight: the call is ignored while a previous load is still running, and failures
     * leave the current value untouched.
     */
    fun loadMembership() {
        if (membershipLoadJob?.isActive == true) return
        membershipLoadJob = viewModelScope.launch {
            runCatching { membershipRepo.status() }
                .onSuccess { applyMembership(it) }
        }
    }

    private fun applyMembership(status: MembershipStatus) {
        _membership.value = status
        cache.saveMembership(status)
        SceneRefreshGate.markFetched(DataDomain.MEMBERSHIP)
        scheduleMembershipRefresh(status.giftNextRefreshAt)
    }

    private fun scheduleMembershipRefresh(anchor: String?) {
        // If the anchor is the same and the job is still pending, nothing changes; otherwise the
        // old timer is cancelled.
        if (anchor == scheduledMembershipAnchor && membershipAnchorJob?.isActive == true) return
        membershipAnchorJob?.cancel()
        membershipAnchorJob = null
        scheduledMembershipAnchor = anchor
        // A null anchor clears the schedule, and an unparseable anchor leaves no timer running.
        if (anchor == null) return
        val date = MembershipStatus.parse(anchor) ?: return

        membershipAnchorJob = viewModelScope.launch {
            // Waits until 500 ms past the anchor, so an anchor 10 s away gives 10,500 ms and a
            // past anchor runs at once.
            val delayMs = (date.time - System.currentTimeMillis() + 500L).coerceAtLeast(0L)
            if (delayMs > 0L) delay(delayMs)
            refreshMembershipAtAnchor(anchor)
        }
    }

    // 到达刷新锚点后最多重试 3 次，直到服务端返回新的锚点。
    private suspend fun refreshMembershipAtAnchor(anchor: String) {
        // Runs at most three attempts, with 2 s between them and none after the last; if the
        // status fetch fails, the whole refresh stops.
        repeat(3) { attempt ->
            val status = runCatching { membershipRepo.status() }.getOrNull() ?: return
            // The ticket is taken before the quota request; the event is posted only if
            // saveQuotaTotal accepts the total for that ticket.
            val ticket = cache.quotaTicket()
            runCatching { diaryRepo.mirrorQuota() }
                .onSuccess { total ->
                    if (cache.saveQuotaTotal(total, ticket)) {
                        SceneRefreshGate.markFetched(DataDomain.MIRROR_QUOTA)
                        DataEventBus.post(
                            DataDomain.MIRROR_QUOTA,
                            origin = DataEventOrigin.LOCAL,
                            payload = mapOf("total" to total),
                        )
                    }
                }
            // Sets the state inline rather than through applyMembership, so an unchanged anchor
            // does not reschedule this same timer.
            _membership.value = status
            cache.saveMembership(status)
            SceneRefreshGate.markFetched(DataDomain.MEMBERSHIP)
            // A new anchor starts a new timer. That call cancels the running job, which is this
            // coroutine, so the function returns immediately.
            if (status.giftNextRefreshAt != anchor) {
                scheduleMembershipRefresh(status.giftNextRefreshAt)
                return
            }
            if (attempt < 2) delay(2_000L)
        }
        // After three attempts with an unchanged anchor, the schedule state is reset.
        scheduledMembershipAnchor = null
        membershipAnchorJob = null
    }

    /**
     * True once any guide card exists, whether it came from the cache or a fetch.
     */
    val hasData: Boolean get() = _guides.value.isNotEmpty()

    /** 并行拉取身份、统计与指南。 */
    fun load() {
        // Launches three independent coroutines that run in no fixed order.
        loadIdentity()
        loadStats()
        loadGuides()
    }

    private fun loadIdentity() {
        viewModelScope.launch { authRepo.fetchProfile() }
    }

    private fun loadStats() {
        viewModelScope.launch {
            // On failure the previous stats and the stale gate are left as they were.
            runCatching { repo.stats() }.onSuccess {
                _stats.value = it
                cache.saveStats(it)
                SceneRefreshGate.markFetched(DataDomain.USER_STATS)
            }
        }
    }

    /** 拉取服务报告生成行动指南；只采纳最新一次请求的结果。 */
    private fun loadGuides() {
        // The counter is bumped before cancelling, so a coroutine already past its request still
        // sees the mismatch and drops its result.
        val generation = ++guideLoadGeneration
        guideLoadJob?.cancel()
        guideLoadJob = viewModelScope.launch {
            runCatching { cs.serviceReports() }.onSuccess { reports ->
                if (generation != guideLoadGeneration) return@onSuccess
                applyReports(reports)
                cache.saveServiceReports(reports)
                SceneRefreshGate.markFetched(DataDomain.SERVICE_GUIDES)
            }
        }
    }

    /** 回到前台时刷新身份/统计/指南与会员状态。 */
    fun onForegroundResume() {
        load()
        loadMembership()
    }

    private fun applyReports(reports: List<ServiceReportItem>) {
        val cards = mapReports(reports)
        // Cards with an empty key (no sessionId) are left out, so they can never be marked new.
        badge.evaluate(cards.map { it.key }.filter { it.isNotEmpty() })
        // Reads newKeys after evaluate, so the ordering reflects this batch.
        _guides.value = prioritizeNewGuides(cards, badge.newKeys.value)
    }

    /** 将单条行动指南标记为已读。 */
    fun markGuideSeen(key: String) {
        // An empty key is ignored.
        if (key.isNotEmpty()) badge.markSeen(key)
    }

    fun markGuidesSeen() {
        badge.markAllSeen(_guides.value.map { it.key }.filter { it.isNotEmpty() })
    }

    // —— 锁定状态：写入内存与本地缓存，不碰 TabBarVisibility ——
    fun lock() { _unlocked.value = false; localCache.putRaw(K_UNLOCKED, localCache.jsonInstance.encodeToString(false)) }
    /**
     * Updates memory and writes the value as a JSON boolean under the same key that the
     * initializer reads.
     */
    fun setUnlocked(v: Boolean) { _unlocked.value = v; localCache.putRaw(K_UNLOCKED, localCache.jsonInstance.encodeToString(v)) }

    fun setExpanded(expanded: Boolean) {
        tabBar.setHidden(expanded)   // 展开时隐藏底部标签栏
    }

    fun signOut() = authStore.signOut()

    // ──────────────────── 映射 + 工具 ────────────────────
    private fun mapReports(reports: List<ServiceReportItem>): List<GuideCard> =
        reports
            .filter { !it.actionGuide.isNullOrBlank() }        // 仅保留带行动指南的记录
            .map {
                // The key comes from sessionId or is empty, the author falls back to a fixed
                // label, and the date goes through fmtDate.
                GuideCard(
                    key = it.sessionId?.toString().orEmpty(),
                    author = it.advisorName ?: "您的专属顾问",
                    date = fmtDate(it.createdAt),
                    body = it.actionGuide.orEmpty(),
                )
            }

    companion object {
        private const val K_UNLOCKED = "profile.unlocked"

        // 格式化为 YYYY.M.D
        fun fmtDate(s: String?): String {
            // Input under 10 characters yields an empty string; only the first 10 characters are
            // used.
            if (s == null || s.length < 10) return ""
            val p = s.substring(0, 10).split("-")
            // If the text does not split into three dash-separated parts, the raw 10 characters
            // are returned.
            if (p.size != 3) return s.substring(0, 10)
            // Month and day lose leading zeros ("03" becomes 3), and a non-numeric part becomes 0.
            return "${p[0]}.${p[1].toIntOrNull() ?: 0}.${p[2].toIntOrNull() ?: 0}"
        }

    }
}

/**
 * [GuideCard.key] が空でなく [newKeys] に含まれるガイドを先頭へ、それ以外のガイドを末尾へ並べる。
 * それぞれのグループ内では [guides] の元の順序を保つ。
 */
internal fun prioritizeNewGuides(guides: List<GuideCard>, newKeys: Set<String>): List<GuideCard> {
    // partition keeps the input order within each group.
    val (fresh, legacy) = guides.partition { it.key.isNotEmpty() && it.key in newKeys }
    return fresh + legacy
}
