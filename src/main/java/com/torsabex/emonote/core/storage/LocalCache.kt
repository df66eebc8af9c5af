/*
 * Stores serializable snapshots as JSON strings in one private SharedPreferences file. Each key is
 * namespaced by the signed-in user id, which is read from AuthStore at call time. save and load
 * encode and decode with the serializer for the reified type, then hand off to putRaw and
 * rawString, which add the scope. Listing and bulk removal match the same "cache.{scope}." prefix.
 */
package com.torsabex.emonote.core.storage

import android.content.Context
import android.content.SharedPreferences

import com.torsabex.emonote.core.auth.AuthStore

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json

/**
 * 本地缓存:用 SharedPreferences + JSON 存业务数据快照。
 *
 * 用户隔离:按当前登录 userId 作 key 前缀,切换账号读不到上一个账号
 * 的缓存数据。[removeAllForCurrentUser] 一次性清掉该用户所有缓存。
 */
@Singleton
class LocalCache @Inject constructor(
    @ApplicationContext context: Context,
    private val authStore: AuthStore,
    private val json: Json
) {
    private val prefs = context.getSharedPreferences("emonote.cache", Context.MODE_PRIVATE)

    /** 返回当前配置的 Json,供需要直接自己编解码的调用方用。 */
    @PublishedApi
    internal val jsonInstance: Json
        get() = json

    /** 拼 key 的 scope 段:有登录用 userId(跨账号隔离),未登录落 "anon"。 */
    private fun scopedKey(key: String): String {
        // The scope is read on every call. A key "notes" written while user 7 is signed in is
        // stored as "cache.7.notes" and cannot be seen after userId changes; with no user it
        // becomes "cache.anon.notes".
        val scope = authStore.userId.value?.toString() ?: "anon"
        return "cache.$scope.$key"
    }

    /** 写入一个缓存对象(自动按当前 userId 隔离)。 */
    inline fun <reified T> save(value: T, key: String) {
        // The serializer comes from the Json instance's serializers module, so its registrations
        // apply; the type must be reified because generic types are erased at runtime.
        val encoded = jsonInstance.encodeToString(jsonInstance.serializersModule.serializer<T>(), value)
        putRaw(key, encoded)
    }

    /**
     * 读一个缓存对象。未命中或解码失败(例如旧数据不兼容)返回 null。
     */
    inline fun <reified T> load(key: String): T? {
        val raw = rawString(key) ?: return null
        // Any decoding exception becomes null, so a caller cannot tell a missing entry from stored
        // data that no longer matches T.
        return runCatching {
            jsonInstance.decodeFromString(jsonInstance.serializersModule.serializer<T>(), raw)
        }.getOrNull()
    }

    /**
     * 直接写已编码的 JSON 字符串(给调用方已有序列化结果时用,避免重复编码)。
     * 用 commit() 同步落盘。
     */
    fun putRaw(key: String, encoded: String) {
        // commit writes synchronously on the calling thread, so the entry is on disk when this
        // returns.
        prefs.edit().putString(scopedKey(key), encoded).commit()
    }

    /** 读已编码的 JSON 字符串(未命中返回 null),不做解码,给调用方自己决定反序列化时用。 */
    fun rawString(key: String): String? = prefs.getString(scopedKey(key), null)

    /** 清某个 key。 */
    fun remove(key: String) {
        // Unlike putRaw, this uses apply: the entry leaves memory at once, but the disk write
        // happens asynchronously.
        prefs.edit().remove(scopedKey(key)).apply()
    }

    /**
     * 清掉某个完整 key 前缀下的所有条目,只清带该前缀的。
     */
    fun removeByPrefix(prefix: String) {
        val editor = prefs.edit()
        // The prefix is matched against raw stored keys without adding a scope, so callers pass
        // the full form; the trailing dot keeps "cache.12." from matching "cache.123.x".
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * 列出当前登录用户名下的所有逻辑 key(剥掉 `cache.{userId}.` 作用域段)。
     */
    fun keysForCurrentUser(): List<String> {
        val scope = authStore.userId.value?.toString() ?: "anon"
        val scopePrefix = "cache.$scope."
        return prefs.all.keys
            .filter { it.startsWith(scopePrefix) }
            .map { it.removePrefix(scopePrefix) }
    }

    /** 清掉当前用户作用域下的所有缓存条目。 */
    fun removeAllForCurrentUser() {
        // Clears whichever scope is current at the moment of the call; if userId is already null,
        // only the "anon" entries are removed.
        val scope = authStore.userId.value?.toString() ?: "anon"
        removeByPrefix("cache.$scope.")
    }
}
