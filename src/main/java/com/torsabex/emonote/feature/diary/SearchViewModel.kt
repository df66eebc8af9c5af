/*
 * Holds diary search state: the query as typed, the repository's matching hits, and whether a
 * search has finished. Each call to onQuery cancels any pending search and waits 300 ms before
 * querying, so only the last input in that window reaches the repository. clear cancels the
 * pending search and resets all three flows.
 */
package com.torsabex.emonote.feature.diary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.DiarySearchHit
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val repo: DiaryRepository,
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _hits = MutableStateFlow<List<DiarySearchHit>>(emptyList())
    val hits: StateFlow<List<DiarySearchHit>> = _hits.asStateFlow()

    /**
     * True only after a non-blank query's search succeeds, so the UI can tell "no matches" from
     * "not searched yet".
     */
    private val _searched = MutableStateFlow(false)
    val searched: StateFlow<Boolean> = _searched.asStateFlow()

    /**
     * The pending delayed search, replaced on each non-blank query.
     */
    private var job: Job? = null

    fun onQuery(q: String) {
        _query.value = q
        // 取消上一次 debounce（避免旧查询覆盖新结果）
        job?.cancel()
        // Blank input such as "   " skips the repository and empties the results at once.
        if (q.isBlank()) {
            _hits.value = emptyList()
            _searched.value = false
            return
        }
        job = viewModelScope.launch {
            delay(300) // 输入防抖
            // The repository gets trimmed text ("  rain " becomes "rain"), while query keeps what
            // was typed.
            runCatching { repo.search(q.trim()) }
                .onSuccess {
                    _hits.value = it
                    _searched.value = true
                }
            // 失败时保留旧结果，UI 不额外展示错误
        }
    }

    /** 清空查询与结果，返回初始态 */
    fun clear() {
        job?.cancel()
        _query.value = ""
        _hits.value = emptyList()
        _searched.value = false
    }
}
