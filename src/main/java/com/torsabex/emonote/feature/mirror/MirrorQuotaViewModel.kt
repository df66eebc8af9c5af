/*
 * Keeps the quota lots list and a loading flag for the screen, seeded from the repository cache
 * when constructed. load() runs whenever MIRROR_QUOTA is invalidated, and on each
 * fulfilled-purchase emission after the first. It shows cached lots first, then fetches fresh lots
 * and publishes them only when the cache accepts the snapshot.
 */
package com.torsabex.emonote.feature.mirror

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.payment.MirrorPurchaseFreshness
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.MirrorQuotaLot
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@HiltViewModel
class MirrorQuotaViewModel @Inject constructor(
    private val repo: DiaryRepository,
) : ViewModel() {
    private var loadJob: Job? = null
    /**
     * Bumped by each load() call; only the newest call may clear the loading flag, because a
     * cancelled older job still runs its finally block.
     */
    private var loadGeneration = 0L
    private val initialCached = repo.cache.loadQuotaLots()
    private val _lots = MutableStateFlow(initialCached.orEmpty())
    val lots: StateFlow<List<MirrorQuotaLot>> = _lots.asStateFlow()

    /**
     * True only when the cache returned null; an empty cached list counts as loaded.
     */
    private val _loading = MutableStateFlow(initialCached == null)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    init {
        viewModelScope.collectDataInvalidated(DataDomain.MIRROR_QUOTA) { load() }
        // 购买到账（含恢复购买）后重新拉取批次。
        viewModelScope.launch { MirrorPurchaseFreshness.fulfilled.drop(1).collect { load() } }
    }

    fun restoreCachedContent() {
        val cached = repo.cache.loadQuotaLots()
        _lots.value = cached.orEmpty()
        _loading.value = cached == null
    }

    fun load() {
        val generation = ++loadGeneration
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val cached = repo.cache.loadQuotaLots()
            if (cached != null) {
                _lots.value = cached
                _loading.value = false
            }
            if (_lots.value.isEmpty() && cached == null) {
                _loading.value = true
            }
            // The ticket is read before the fetch; if saveQuotaSnapshot rejects it, the fetched
            // lots are not shown.
            val refreshTicket = repo.cache.quotaTicket()
            try {
                runCatching { repo.mirrorQuotaLots() }.onSuccess {
                    // Null counts as zero, so remaining counts 3, null and 2 give a total of 5.
                    val totalBalance = it.sumOf { l -> l.remainingCount ?: 0 }
                    if (repo.cache.saveQuotaSnapshot(totalBalance, it, refreshTicket)) {
                        _lots.value = it
                    }
                }
            } finally {
                if (generation == loadGeneration) {
                    _loading.value = false
                }
            }
        }
    }
}
