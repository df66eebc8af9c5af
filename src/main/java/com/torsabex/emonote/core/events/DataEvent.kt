package com.torsabex.emonote.core.events

/**
 * 一份失效事件：哪些域改了、改动从哪里来，以及可选的附加上下文。
 */
data class DataEvent(
    val domains: Set<DataDomain>,
    val origin: DataEventOrigin,
    val payload: Map<String, Any> = emptyMap()
)
