/*
 * Tracks diary entries that are being created under a temporary id. Each temporary id is mapped to
 * the real id the create finally returns, plus an optional creation token, and both maps are kept
 * in LocalCache as JSON so lookups still work after a cold start. registerCreate records the
 * pending deferred and the token, and resolveCreate ends the pending state and stores the mapping
 * only on success. The lookup methods check memory first, then decode the stored JSON. Every map
 * access is guarded by the single lock.
 */
package com.torsabex.emonote.feature.diary.data

import android.util.Log
import com.torsabex.emonote.core.storage.LocalCache
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.encodeToString
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 管理“创建中/刚创建”的 tempId、真实 id、以及持久化的 tempToReal/tempToToken。
 * - 保证冷启后：tempId -> realId / token 能解析
 */
@Singleton
class DiaryCreateStore @Inject constructor(private val cache: LocalCache) {

    private val lock = Any()
    /**
     * Pending creates keyed by temporary id; an entry is dropped by resolveCreate or cleanup.
     */
    private val creating = mutableMapOf<Long, CompletableDeferred<Long?>>()

    private val tempToReal = mutableMapOf<Long, Long>()
    private val tempToToken = mutableMapOf<Long, String>()

    /**
     * Temporary ids in the order they were resolved, used to evict the oldest mapping once more
     * than CAP are held.
     */
    private val recentTemps = ArrayDeque<Long>()

    companion object {
        private const val K_TEMP_TO_REAL = "diary.tempToReal"
        private const val K_TEMP_TO_TOKEN = "diary.tempToToken"
        private const val CAP = 128
        private const val TAG = "DiaryCreateStore"
    }

    init {
        // A missing value or a JSON decode failure leaves the map empty instead of failing
        // construction.
        cache.rawString(K_TEMP_TO_REAL)?.let { raw ->
            runCatching { cache.jsonInstance.decodeFromString<Map<Long, Long>>(raw) }
                .getOrNull()
                ?.let { tempToReal += it }
        }
        cache.rawString(K_TEMP_TO_TOKEN)?.let { raw ->
            runCatching { cache.jsonInstance.decodeFromString<Map<Long, String>>(raw) }
                .getOrNull()
                ?.let { tempToToken += it }
        }

        if (tempToReal.isNotEmpty()) {
            // Restored ids join the eviction queue in the decoded map's iteration order.
            recentTemps.addAll(tempToReal.keys)
            Log.d(TAG, "📦 init 恢复 tempToReal: ${tempToReal.size} 条")
        }
        if (tempToToken.isNotEmpty()) {
            Log.d(TAG, "📦 init 恢复 tempToToken: ${tempToToken.size} 条")
        }
    }

    private fun persistTempToReal() {
        // JVM monitors are reentrant, so calling this while already holding lock, as the other
        // methods do, does not deadlock.
        synchronized(lock) {
            val copy = tempToReal.toMap()
            val raw = cache.jsonInstance.encodeToString(copy)
            cache.putRaw(K_TEMP_TO_REAL, raw)
        }
    }

    private fun persistTempToToken() {
        synchronized(lock) {
            val copy = tempToToken.toMap()
            val raw = cache.jsonInstance.encodeToString(copy)
            cache.putRaw(K_TEMP_TO_TOKEN, raw)
        }
    }

    /** 登记创建开始 */
    fun registerCreate(tempId: Long, token: String?, deferred: CompletableDeferred<Long?>) {
        synchronized(lock) {
            // For a duplicate tempId the first deferred is kept, but a new non-null token still
            // overwrites the old one.
            if (!creating.containsKey(tempId)) creating[tempId] = deferred
            token?.let {
                tempToToken[tempId] = it
                persistTempToToken()
            }
            Log.d(TAG, "📝 registerCreate tempId=$tempId tokenPresent=${token != null}")
        }
    }

    /** 完成创建 */
    fun resolveCreate(tempId: Long, realId: Long?) {
        synchronized(lock) {
            creating.remove(tempId)
            // A null, zero or negative realId counts as failure: the pending entry is still
            // removed, but no mapping is stored or persisted.
            if (realId != null && realId > 0L) {
                // ✅ 只有成功才落真源与持久化
                tempToReal[tempId] = realId
                recentTemps.addLast(tempId)
                // For example, the 129th success pushes the size to 129, so the oldest id leaves
                // both maps before tempToReal is saved.
                if (recentTemps.size > CAP) {
                    val oldTempId = recentTemps.removeFirst()
                    tempToReal.remove(oldTempId)
                    tempToToken.remove(oldTempId)
                }
                persistTempToReal()
                Log.d(TAG, "✅ resolveCreate tempId=$tempId → realId=$realId (已持久化)")
            } else {
                Log.w(TAG, "❌ resolveCreate tempId=$tempId → 失败(null)")
            }
        }
    }

    /** 判断是否是刚创建的日记（通过真实ID） */
    fun isRecentlyCreated(realId: Long): Boolean {
        synchronized(lock) {
            // Linear scan over all stored real ids.
            return tempToReal.values.contains(realId)
        }
    }

    /** 非挂起：仅查缓存（内存 + SP），给 UI 判断“保存中…/草稿”用 */
    fun resolvedRealIdIfKnown(tempId: Long): Long? {
        // 内存优先
        synchronized(lock) {
            tempToReal[tempId]?.let { return it }
        }
        // SP 兜底（不命中网络）
        cache.rawString(K_TEMP_TO_REAL)?.let { raw ->
            runCatching { cache.jsonInstance.decodeFromString<Map<Long, Long>>(raw) }
                .getOrNull()
                ?.get(tempId)
                ?.let { return it }
        }
        return null
    }

    /** 挂起：必要时等待正在创建的 deferred */
    suspend fun resolvedRealId(id: Long): Long? {
        // Non-negative ids are treated as already real and returned unchanged.
        if (id >= 0) return id
        // 先记一次当前的 deferred（如果还在创建）
        val deferred = synchronized(lock) {
            // The deferred is read before the map checks, so a create that resolves in between is
            // still found in tempToReal below.
            if (tempToReal[id] != null) null else creating[id]
        }
        synchronized(lock) {
            tempToReal[id]?.let { return it }
        }
        // 读 SP 作为兜底
        cache.rawString(K_TEMP_TO_REAL)?.let { raw ->
            runCatching { cache.jsonInstance.decodeFromString<Map<Long, Long>>(raw) }
                .getOrNull()
                ?.get(id)?.let { return it }
        }
        // 还没有就等待（只等一次）
        return deferred?.await()
    }

    /** 读取创建 token（优先内存，回退 SP） */
    fun tokenFor(tempId: Long): String? {
        synchronized(lock) { tempToToken[tempId]?.let { return it } }
        cache.rawString(K_TEMP_TO_TOKEN)?.let { raw ->
            runCatching { cache.jsonInstance.decodeFromString<Map<Long, String>>(raw) }
                .getOrNull()
                ?.get(tempId)?.let { return it }
        }
        return null
    }

    fun isCreating(tempId: Long): Boolean = synchronized(lock) { creating.containsKey(tempId) }
    fun deferredFor(tempId: Long): CompletableDeferred<Long?>? = synchronized(lock) { creating[tempId] }
    fun knownRealIds(): Set<Long> = synchronized(lock) { tempToReal.values.toSet() }

    fun cleanup(tempId: Long) {
        synchronized(lock) {
            creating.remove(tempId)
            // Each map is persisted only if it actually held the id; recentTemps keeps the id
            // until it is evicted.
            if (tempToReal.remove(tempId) != null) persistTempToReal()
            if (tempToToken.remove(tempId) != null) persistTempToToken()
        }
    }
}
