/*
 * Keeps the advisor list as Compose state. It starts from a JSON snapshot read from LocalCache at
 * construction. refresh() replaces the list with data from CsRepository and writes it back to the
 * cache. Readers observe advisors, loading and loaded, and only refresh() writes them.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.torsabex.emonote.core.storage.LocalCache
import com.torsabex.emonote.feature.service.data.AdvisorVO
import com.torsabex.emonote.feature.service.data.CsRepository

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

/**
 * 顾问数据的进程全局唯一来源（单例注入，各处读同一份内存快照）：
 *
 * 1. 单源共享：所有读方都从这里取列表，不出现两份列表。
 * 2. 串行去重：刷新加互斥锁——已在拉取时直接返回，避免并发重复拉取。
 *
 * 持久化：上次成功拉取的列表按 JSON 落盘（LocalCache K_ADVISORS），启动即读出作为初值，
 * 离线/接口失败也有可用数据兜底；刷新成功后覆写落盘。
 */
@Singleton
class AdvisorStore @Inject constructor(
    private val cs: CsRepository,
    private val cache: LocalCache,
) {
    /**
     * A missing or undecodable snapshot gives null, so advisors starts empty and loaded starts
     * false.
     */
    private val cached: List<AdvisorVO>? =
        cache.rawString(K_ADVISORS)?.let { raw ->
            runCatching { cache.jsonInstance.decodeFromString<List<AdvisorVO>?>(raw) }.getOrNull()
        }

    /** 顾问列表（初始即磁盘快照；刷新成功覆写）。 */
    var advisors by mutableStateOf(cached ?: emptyList())
        private set

    /** 拉取进行中。 */
    var loading by mutableStateOf(false)
        private set

    /** 是否成功拉过至少一次（有磁盘快照也算）。 */
    var loaded by mutableStateOf(cached != null)
        private set

    private val mutex = Mutex()

    /** 拉真实顾问列表；已在拉取则直接返回。失败静默（保留旧数据）。 */
    suspend fun refresh() {
        // Returns early without suspending on the lock while a fetch is running.
        if (loading) return
        mutex.withLock {
            // Checked again under the lock, because loading can change while waiting for the
            // mutex.
            if (loading) return@withLock
            loading = true
            try {
                val list = cs.advisors(true)
                // State changes only after a successful fetch, and any exception leaves advisors
                // and loaded as they were.
                advisors = list
                loaded = true
                // A failure while saving is also swallowed, though the new list is already shown.
                cache.putRaw(K_ADVISORS, cache.jsonInstance.encodeToString(list))
            } catch (_: Exception) {
                // 失败静默：保留旧数据
            } finally {
                // Reset in every case, so later calls can fetch again.
                loading = false
            }
        }
    }

    companion object {
        /**
         * The cache key for the JSON list, read at construction and written after each success.
         */
        private const val K_ADVISORS = "advisors.online"
    }
}
