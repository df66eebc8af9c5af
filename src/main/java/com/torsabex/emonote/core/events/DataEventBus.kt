/*
 * Broadcasts invalidation events app-wide through one shared flow, and lets coroutine scopes
 * subscribe to chosen domains. Every post overload funnels into the Set version. Subscribers
 * launch a collector that filters events by domain overlap and, for reconnect events, asks
 * SceneRefreshGate whether any hit domain is stale.
 */
package com.torsabex.emonote.core.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * 客户端数据层的失效广播总线。
 *
 * 不重放历史事件，额外缓冲 32 个；post 用 tryEmit，不会挂起。
 */
object DataEventBus {
    private val _events = MutableSharedFlow<DataEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<DataEvent> = _events

    fun post(domains: Set<DataDomain>, origin: DataEventOrigin, payload: Map<String, Any> = emptyMap()) {
        // With no collectors the event is discarded. If a slow collector leaves all 32 extra slots
        // full, tryEmit returns false and the event is lost.
        _events.tryEmit(
            DataEvent(domains = domains, origin = origin, payload = payload)
        )
    }

    fun post(domains: Array<DataDomain>, origin: DataEventOrigin, payload: Map<String, Any> = emptyMap()) {
        post(domains.toSet(), origin, payload)
    }

    @JvmName("postDomains")
    fun post(vararg domains: DataDomain, origin: DataEventOrigin, payload: Map<String, Any> = emptyMap()) {
        post(domains.toSet(), origin, payload)
    }
}

/**
 * 订阅数据层失效事件总线的统一入口：只把与 [domains] 有交集的事件交给 [perform]。
 */
fun CoroutineScope.collectDataInvalidated(
    vararg domains: DataDomain,
    perform: suspend (DataEvent) -> Unit
): Job = launch {
    val watched = domains.toSet()
    DataEventBus.events.collect { event ->
        // 与关注的域没有交集的事件直接忽略。
        val hit = event.domains.intersect(watched)
        if (hit.isEmpty()) return@collect
        // 重连产生的事件只有在命中的域里至少有一个已过期时才触发。
        if (event.origin == DataEventOrigin.RECONNECT && hit.none(SceneRefreshGate::isStale)) {
            return@collect
        }
        perform(event)
    }
}

/** [collectDataInvalidated] with the scope passed as the first argument. */
@JvmName("collectDataInvalidatedIn")
fun collectDataInvalidated(
    scope: CoroutineScope,
    vararg domains: DataDomain,
    perform: suspend (DataEvent) -> Unit
): Job = scope.collectDataInvalidated(*domains, perform = perform)
