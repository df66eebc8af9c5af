/*
 * Holds a process-wide shared flow of sign-out events, each carrying a session generation.
 */
package com.torsabex.emonote.core.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 会话事件总线。广播"会话失效"的登出事件（携带会话代号），由订阅方统一处理登出。
 */
object SessionEvents {
    private val _signOut = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    val signOut: SharedFlow<Long> = _signOut

    fun emitSignOut(generation: Long) {
        // tryEmit does not suspend, and its result is ignored. With no collectors the event is
        // lost because there is no replay. When the 16-slot buffer is full, the event is dropped.
        _signOut.tryEmit(generation)
    }
}
