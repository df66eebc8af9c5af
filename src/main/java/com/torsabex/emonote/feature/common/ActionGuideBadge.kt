package com.torsabex.emonote.feature.common

import com.torsabex.emonote.core.storage.LocalCache
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 服务行动指南「新」标记：记录已看过的指南 key（存于 [LocalCache]，按当前用户隔离），
 * [newKeys] 为最近一次 [evaluate] 的 key 中尚未看过的那些（我的 Tab 红点与卡片角标）。
 */
@Singleton
class ActionGuideBadge @Inject constructor(
    private val localCache: LocalCache,
) {
    private val _newKeys = MutableStateFlow<Set<String>>(emptySet())
    val newKeys: StateFlow<Set<String>> = _newKeys.asStateFlow()

    /** 以当前指南 key 重新计算未读集合。 */
    @Synchronized
    fun evaluate(keys: List<String>) {
        val seen = seenKeys()
        _newKeys.value = keys.filterTo(LinkedHashSet()) { it !in seen }
    }

    @Synchronized
    fun markSeen(key: String) {
        saveSeen(seenKeys() + key)
        _newKeys.value = _newKeys.value - key
    }

    @Synchronized
    fun markAllSeen(keys: List<String>) {
        saveSeen(seenKeys() + keys)
        _newKeys.value = _newKeys.value - keys.toSet()
    }

    private fun seenKeys(): Set<String> = localCache.load<List<String>>(K_SEEN).orEmpty().toSet()

    private fun saveSeen(keys: Set<String>) = localCache.save(keys.toList(), K_SEEN)

    private companion object {
        const val K_SEEN = "action_guide.seen"
    }
}
