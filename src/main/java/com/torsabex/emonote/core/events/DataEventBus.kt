package com.torsabex.emonote.core.events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 客户端数据层的失效广播总线。
 *
 * 不重放历史事件，额外缓冲 32 个；post 用 tryEmit，不会挂起。
 */
object DataEventBus {
    private val _events = MutableSharedFlow<DataEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<DataEvent> = _events

    fun post(domains: Set<DataDomain>, origin: DataEventOrigin, payload: Map<String, Any> = emptyMap()) {
        // tryEmit never suspends; with no subscribers the event is simply dropped, and when the
        // 32-slot buffer is full it returns false and the event is lost silently.
        _events.tryEmit(
            DataEvent(domains = domains, origin = origin, payload = payload)
        )
    }

    /**
     * Duplicate domains in the array collapse into one set entry.
     */
    fun post(domains: Array<DataDomain>, origin: DataEventOrigin, payload: Map<String, Any> = emptyMap()) {
        post(domains.toSet(), origin, payload)
    }

    @JvmName("postDomains")
    fun post(vararg domains: DataDomain, origin: DataEventOrigin, payload: Map<String, Any> = emptyMap()) {
        post(domains.toSet(), origin, payload)
    }
}
