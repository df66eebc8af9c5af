/*
 * Broadcasts three per-diary report events (arrival with its text, pending and failure) through
 * shared flows that plain non-suspending functions emit into.
 */
package com.torsabex.emonote.feature.mirror

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

internal object MirrorEvents {
    data class Arrived(val diaryId: Long, val report: String)
    data class Pending(val diaryId: Long)

    /**
     * Without replay, collectors see only events emitted while they are subscribed, and tryEmit
     * drops the event once eight slots fill behind a slow collector.
     */
    private val _arrived = MutableSharedFlow<Arrived>(extraBufferCapacity = 8)
    val arrived: SharedFlow<Arrived> = _arrived
    private val _pending = MutableSharedFlow<Pending>(extraBufferCapacity = 8)
    val pending: SharedFlow<Pending> = _pending
    private val _failed = MutableSharedFlow<Long>(extraBufferCapacity = 8)
    val failed: SharedFlow<Long> = _failed

    fun emitArrived(diaryId: Long, report: String) {
        _arrived.tryEmit(Arrived(diaryId, report))
    }

    fun emitPending(diaryId: Long) {
        _pending.tryEmit(Pending(diaryId))
    }

    fun emitFailed(diaryId: Long) {
        _failed.tryEmit(diaryId)
    }
}
