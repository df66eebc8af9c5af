package com.torsabex.emonote.feature.service

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.storage.LocalCache
import com.torsabex.emonote.feature.service.data.CsRepository
import com.torsabex.emonote.feature.service.data.ServiceReviewVO
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 상담사 한 명 앞으로 온 답장 목록. 캐시된 목록을 먼저 보여 주고, 서버에서 받아 온 목록으로 갱신한다.
 */
@HiltViewModel class AdvisorDetailViewModel @Inject constructor(
    private val cs: CsRepository,
    // 상담사 상세도 진입 즉시 캐시 성문
    private val cache: LocalCache,
) : ViewModel() {

    // 마지막으로 load 한 상담사 — 늦게 도착한 이전 상담사의 응답이 화면을 덮지 않게 한다
    private var activeAdvisorId: Long? = null

    private val _reviews = MutableStateFlow<List<ServiceReviewVO>>(emptyList())
    val reviews: StateFlow<List<ServiceReviewVO>> = _reviews.asStateFlow()

    fun load(advisorId: Long) {
        activeAdvisorId = advisorId
        val key = "advisorReviews_$advisorId"
        // A missing or undecodable cache gives an empty list, which also clears the previous
        // advisor's reviews at once.
        _reviews.value = cache.rawString(key)?.let { raw ->
            runCatching { cache.jsonInstance.decodeFromString<List<ServiceReviewVO>>(raw) }.getOrNull()
        } ?: emptyList()
        viewModelScope.launch {
            // On failure the cached list stays as is.
            runCatching { cs.advisorReviews(advisorId) }
                .onSuccess {
                    cache.putRaw(key, cache.jsonInstance.encodeToString<List<ServiceReviewVO>>(it))
                    // The cache is written before this check, so a late reply still refreshes its
                    // own advisor's entry; only the screen is skipped.
                    if (activeAdvisorId == advisorId) {
                        _reviews.value = it
                    }
                }
        }
    }
}
