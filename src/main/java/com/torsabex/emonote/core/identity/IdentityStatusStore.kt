/*
 * Keeps identity and minor-protection flags in one app-wide store as Compose state, and lets
 * composables get that store through a Hilt entry point and keep it current. refresh() reads both
 * repositories under a mutex. The gate composable refreshes once on entry and again on each
 * identity invalidation, then maps the store into a gate state.
 */
package com.torsabex.emonote.core.identity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.torsabex.emonote.BuildConfig
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.collectDataInvalidated
import dagger.hilt.android.EntryPointAccessors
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
    /**
     * Stays false until the first successful refresh. A failed fetch keeps the previous value.
     */
    var verified by mutableStateOf(false)
        private set

    var isMinor by mutableStateOf(false)
        private set

    /**
     * Only refresh() writes this, and Compose readers recompose when it changes.
     */
    var protectionStatus by mutableStateOf(MinorProtectionStatus.notEnabled)
        private set

    val restricted: Boolean
        get() = protectionStatus.restricted

    /**
     * Serializes refresh() so overlapping invalidation-driven calls don't interleave their writes.
     */
    private val mutex = Mutex()

    suspend fun refresh() {
        mutex.withLock {
            // Each fetch is wrapped separately, so a failing protection query doesn't block the
            // identity query. Errors are swallowed and the old values stay.
            runCatching { protectionStatus = minorProtection.status() }
            runCatching {
                repo.status()
            }.onSuccess {
                // Both flags are set together, only on success, so they always come from the same
                // response.
                verified = it.verified
                isMinor = it.isMinor
            }
        }
    }
}

/**
 * Gate state returned when identity verification is disabled at build time.
 */
private val UnrestrictedMinorGateState = MinorProtectionGateState(
    restricted = false,
    systemTriggered = false,
)

/**
 * 在 Compose 树里取得 [IdentityStatusStore]（通过 Hilt 入口点 [IdentityStatusStoreProvider] 获取）。
 */
@Composable
fun rememberIdentityStatusStore(): IdentityStatusStore {
    val context = LocalContext.current
    // With no keys, the entry point is resolved once for this composition slot.
    return remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            IdentityStatusStoreProvider::class.java,
        ).identityStatusStore()
    }
}

/**
 * App UI 的未成年人保护状态。[BuildConfig.ENABLE_IDENTITY_VERIFICATION] 关闭时直接返回不受限状态，
 * 不会加载 [IdentityStatusStore]；否则刷新一次，并在身份数据失效时重新刷新。
 */
@Composable
fun rememberMinorProtectionGateState(): MinorProtectionGateState {
    // The flag is fixed per build, so the composable calls below keep a stable order across
    // recompositions.
    if (!BuildConfig.ENABLE_IDENTITY_VERIFICATION) return UnrestrictedMinorGateState
    val identity = rememberIdentityStatusStore()
    // Keyed on the store, so the effect starts once. The initial refresh runs before invalidation
    // collection begins.
    LaunchedEffect(identity) {
        identity.refresh()
        collectDataInvalidated(DataDomain.IDENTITY) {
            identity.refresh()
        }
    }
    // Rebuilt on each recomposition from observed store state, so a refresh that changes the state
    // recomposes callers.
    return MinorProtectionGateState(
        restricted = identity.restricted,
        systemTriggered = identity.protectionStatus.systemTriggered,
    )
}
