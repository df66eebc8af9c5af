@file:JvmName("DataEventBusKt")

package com.torsabex.emonote.core.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 订阅数据层失效事件总线的统一入口：只把与 [domains] 有交集的事件交给 [perform]。
 */
fun CoroutineScope.collectDataInvalidated(
    vararg domains: DataDomain,
    perform: suspend (DataEvent) -> Unit
): Job = launch {
    // Calling with no domains gives an empty set, so every event is ignored.
    val watched = domains.toSet()
    DataEventBus.events.collect { event ->
        // 与关注的域没有交集的事件直接忽略。
        val hit = event.domains.intersect(watched)
        if (hit.isEmpty()) return@collect
        // 重连产生的事件只有在命中的域里至少有一个已过期时才触发。
        if (event.origin == DataEventOrigin.RECONNECT && hit.none(SceneRefreshGate::isStale)) {
            return@collect
        }
        // perform runs inside collect, so a slow handler delays later events for this subscriber.
        perform(event)
    }
}

/** [collectDataInvalidated] with the scope passed as the first argument. */
@JvmName("collectDataInvalidatedIn")
fun collectDataInvalidated(
    scope: CoroutineScope,
    vararg domains: DataDomain,
    onLocal: suspend (DataEvent) -> Unit
): Job = scope.collectDataInvalidated(*domains, perform = onLocal)
