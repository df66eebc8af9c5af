/*
 * Buffers deep-link events in a channel and exposes them as a flow. receiveAsFlow hands each event
 * to only one collector, and tryPublish returns false instead of suspending when the buffer is
 * full.
 */
package com.torsabex.emonote.core.push

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 推送深链事件队列。生产者发布 [PushDeepLink]，上层从 [flow] 收取并决定具体落点。
 */
class PushDeepLinkEventQueue {
    private val events = Channel<PushDeepLink>(Channel.BUFFERED)
    val flow: Flow<PushDeepLink> = events.receiveAsFlow()

    fun tryPublish(event: PushDeepLink): Boolean = events.trySend(event).isSuccess

    suspend fun publish(event: PushDeepLink) {
        events.send(event)
    }
}
