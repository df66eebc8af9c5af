/*
 * Keeps, per domain, the wall-clock time of the last successful fetch and judges staleness against
 * a TTL. refreshIfStale runs a fetch only when the domain is stale, and invalidate forces the next
 * check to report stale.
 */
package com.torsabex.emonote.core.events

import java.util.concurrent.ConcurrentHashMap

/**
 * 把各个域上次拉取的时刻收拢到一处，只在内存里保存。
 */
object SceneRefreshGate {
    private const val TTL_MS_QUOTA = 60 * 1_000L
    private val TTL_MS_RARE = 5 * 60 * 1_000L

    /** 各域的默认 TTL：INVITE 与 ADVISOR_REVIEWS 为 5 分钟，其余为 60 秒。 */
    private fun defaultTtlMs(domain: DataDomain): Long = when (domain) {
        DataDomain.INVITE,
        DataDomain.ADVISOR_REVIEWS -> TTL_MS_RARE

        else -> TTL_MS_QUOTA
    }

    private val lastFetchedAt = ConcurrentHashMap<DataDomain, Long>()

    fun markFetched(domain: DataDomain) {
        lastFetchedAt[domain] = System.currentTimeMillis()
    }

    /**
     * 清除这些域的拉取时刻，使它们下次被判为过期。
     */
    fun invalidate(domains: Set<DataDomain>) {
        domains.forEach(lastFetchedAt::remove)
    }

    fun isStale(domain: DataDomain, ttlMs: Long = defaultTtlMs(domain)): Boolean {
        // A domain that was never fetched, or was cleared by invalidate, counts as stale.
        val last = lastFetchedAt[domain] ?: return true
        return System.currentTimeMillis() - last > ttlMs
    }

    /**
     * 只有在缓存过期时才调用 [block]，成功之后才刷新时钟。
     */
    suspend fun refreshIfStale(
        domain: DataDomain,
        ttlMs: Long = defaultTtlMs(domain),
        block: suspend () -> Unit
    ) {
        if (!isStale(domain, ttlMs)) return
        // If block throws, markFetched is skipped, so the next call retries.
        block()
        markFetched(domain)
    }
}
