package com.torsabex.emonote.core.identity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 身份认证状态（是否已实名、是否未成年）以及系统级未成年人保护状态的存储。
 */
@Singleton
class IdentityStatusStore @Inject constructor(
    private val repo: IdentityRepository,
    private val minorProtection: MinorProtectionRepository,
) {
    var verified by mutableStateOf(false)
        private set

    var isMinor by mutableStateOf(false)
        private set

    var protectionStatus by mutableStateOf(MinorProtectionStatus.notEnabled)
        private set

    val restricted: Boolean
        get() = protectionStatus.restricted

    private val mutex = Mutex()

    suspend fun refresh() {
        // The mutex serializes overlapping refreshes, so a refresh's writes never interleave with
        // another refresh's.
        mutex.withLock {
            // Each fetch fails independently; a failure keeps the previous values instead of
            // resetting them.
            runCatching { protectionStatus = minorProtection.status() }
            runCatching {
                repo.status()
            }.onSuccess {
                verified = it.verified
                isMinor = it.isMinor
            }
        }
    }
}
