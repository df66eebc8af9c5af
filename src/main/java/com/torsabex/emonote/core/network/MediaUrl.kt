/*
 * Turns stored file keys into URLs that can be displayed. Absolute http values pass through
 * unchanged. Relative keys are exchanged for a signed link through cosApi.sign and cached, and if
 * signing fails the key is joined to a public host derived from BASE_URL. The caller supplies
 * nowMs, so expiry is judged against the caller's clock.
 */
package com.torsabex.emonote.core.network

import com.torsabex.emonote.BuildConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 把文件相对路径翻译成可直接显示的完整 URL：优先使用签名链接，取不到时回退为公共域名拼接。
 *
 * 进程内 Mutex 保护的 cache：相同 key 复用预签名链接直到过期前 1 分钟。
 */
@Singleton
class MediaUrl @Inject constructor(
    private val cosApi: CosApi,
) {
    /**
     * For example, "/img/a.png" becomes "$PUBLIC_HOST/img/a.png", while null or empty gives null.
     */
    fun publicUrl(key: String?): String? {
        if (key.isNullOrEmpty()) return null
        if (key.startsWith("http")) return key
        return "$PUBLIC_HOST/${key.removePrefix("/")}"
    }

    /**
     * This returns null only for null or empty input, because publicUrl always backs up a failed
     * signing.
     */
    suspend fun displayUrl(source: String?, nowMs: Long): String? {
        if (source.isNullOrEmpty()) return null
        if (source.startsWith("http")) return source
        return signedUrl(source, nowMs) ?: publicUrl(source)
    }

    private val cache = HashMap<String, Entry>()
    private val mutex = Mutex()

    private data class Entry(val url: String, val expireAtMs: Long)

    private suspend fun signedUrl(key: String, nowMs: Long): String? {
        // The lock is held across the network call, so concurrent callers queue even for different
        // keys. A second caller for the same key then finds the first caller's entry.
        return mutex.withLock {
            cache[key]?.let {
                if (it.expireAtMs > nowMs) return it.url
            }
            // Any thrown failure yields null and caches nothing, so the next call retries the
            // signing.
            val resp = runCatching { apiCall { cosApi.sign(key) } }.getOrNull() ?: return null
            val ttlSec = resp.expire ?: 30 * 60
            // For example, a missing expire gives 1800 s, minus 60 is 1740 s, which is 1,740,000
            // ms. Any ttl of 120 s or less is floored to 60 s.
            val effectiveTtlMs = maxOf(60, ttlSec - 60).toLong() * 1000L
            cache[key] = Entry(resp.url, nowMs + effectiveTtlMs)
            resp.url
        }
    }

    companion object {
        // 公共域名：BASE_URL 去掉结尾的 "/" 与 "/api"
        val PUBLIC_HOST = BuildConfig.BASE_URL.removeSuffix("/").removeSuffix("/api")
    }
}
