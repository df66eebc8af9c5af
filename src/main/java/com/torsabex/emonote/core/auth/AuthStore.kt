/*
 * Holds the signed-in session as StateFlows mirrored into TokenStore, plus a session generation
 * kept by SessionGenerationClock. generationAfter advances the generation on sign-in and sign-out
 * and keeps it on token refresh. Callers snapshot the generation before async work and pass it to
 * the IfSameSession methods, which apply a result only while it still matches, so a late response
 * cannot touch a newer session. The methods that check and write session state are @Synchronized
 * so their checks and writes do not interleave. Every sign-out bumps the signedOut counter, and
 * SessionEvents broadcasts go through the same generation check.
 */
package com.torsabex.emonote.core.auth

import android.util.Log
import com.torsabex.emonote.core.network.SessionEvents
import com.torsabex.emonote.core.storage.TokenStore
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainTabSelection
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class AuthStore @Inject constructor(
    private val store: TokenStore,
    private val mainTabSelection: MainTabSelection,
) {
    /**
     * Not tied to any lifecycle; it keeps the SessionEvents collector running for the life of this
     * singleton.
     */
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Every flow starts from the persisted value, so a cold start restores the previous session.
     */
    private val _token  = MutableStateFlow<String?>(store.token)
    val token: StateFlow<String?> = _token.asStateFlow()

    private val _userId = MutableStateFlow<Long?>(store.userId)
    val userId: StateFlow<Long?> = _userId.asStateFlow()

    private val _uid    = MutableStateFlow<String?>(store.uid)
    val uid: StateFlow<String?> = _uid.asStateFlow()

    private val _nickname = MutableStateFlow<String?>(store.nickname)
    val nickname: StateFlow<String?> = _nickname.asStateFlow()

    private val _hasCompletedOnboarding = MutableStateFlow(store.hasCompletedOnboarding(store.userId))
    val hasCompletedOnboarding: StateFlow<Boolean> = _hasCompletedOnboarding.asStateFlow()

    /** 是否已询问过邀请码（按账号存储） */
    private val _hasAskedInviteCode = MutableStateFlow(store.hasAskedInviteCode(store.userId))
    val hasAskedInviteCode: StateFlow<Boolean> = _hasAskedInviteCode.asStateFlow()

    /**
     * Set only by setPendingNickname; while set, it stops a server nickname from overwriting the
     * one the user chose.
     */
    private var pendingNickname: String? = null

    private val _sessionGeneration = MutableStateFlow(SessionGenerationClock.current())
    val sessionGeneration: StateFlow<Long> = _sessionGeneration.asStateFlow()

    // 登出计数：每次登出（主动登出或会话失效）时自增
    private val _signedOut = MutableStateFlow(0L)
    /**
     * StateFlow drops equal values, so a counter makes each sign-out a distinct emission: two
     * sign-outs emit 1, then 2.
     */
    val signedOut: StateFlow<Long> = _signedOut.asStateFlow()

    init {
        val initialAccessToken = _token.value
        val initialRefreshToken = store.refreshToken
        // Example: access token "a" with a null refresh token gives true and signs out; a null
        // access token gives false.
        if (requiresLegacySessionReauthentication(initialAccessToken, initialRefreshToken)) {
            // 旧登录态只持久化了 accessToken，无法续期，不能再被继续复用。
            Log.w(TAG, "检测到缺少 refresh token 的旧登录态，冷启动主动要求重新认证")
            // This runs in the constructor, so the counter is already 1 when anyone first collects
            // it.
            signOutLocked()
        }

        // 监听会话登出广播，统一登出（带会话世代校验）
        scope.launch {
            SessionEvents.signOut.collect { generation ->
                signOutIfSameSession(generation)
            }
        }
    }

    /**
     * Only null counts as signed out; an empty token still counts as logged in.
     */
    val isLoggedIn: Boolean get() = _token.value != null

    val needsOnboarding: Boolean get() = !_hasCompletedOnboarding.value

    /**
     * Compares against the clock's current value, not the _sessionGeneration flow.
     */
    fun isSameSession(ownerGeneration: Long): Boolean = sameSession(
        isLoggedIn = isLoggedIn,
        currentGeneration = SessionGenerationClock.current(),
        ownerGeneration = ownerGeneration,
    )

    @Synchronized
    fun signIn(
        token: String,
        userId: Long?,
        nickname: String?,
        isNew: Boolean = false,
        refreshToken: String? = null,
    ) {
        // Advanced first, so a generation snapshotted before this sign-in fails every later
        // session check.
        _sessionGeneration.value = SessionGenerationClock.mutate(AuthSessionMutation.SIGN_IN)
        pendingNickname = null
        _token.value    = token
        _userId.value   = userId
        // uid starts empty and is filled later by updateProfileIfSameSession.
        _uid.value      = null
        _nickname.value = nickname
        store.token     = token
        // Leaving refreshToken null clears the stored one; on the next cold start,
        // requiresLegacySessionReauthentication(token, null) is then true and forces a sign-out.
        store.refreshToken = refreshToken
        store.userId    = userId
        store.uid       = null
        store.nickname  = nickname
        // A new account resets both per-account flags; otherwise they are reloaded for this
        // userId.
        if (isNew) {
            _hasCompletedOnboarding.value = false
            _hasAskedInviteCode.value     = false
            store.clearOnboarded(userId)
            store.clearInviteCodeAsked(userId)
        } else {
            _hasCompletedOnboarding.value = store.hasCompletedOnboarding(userId)
            _hasAskedInviteCode.value     = store.hasAskedInviteCode(userId)
        }
    }

    fun completeOnboarding() {
        _hasCompletedOnboarding.value = true
        store.setCompletedOnboarding(_userId.value, true)
    }

    fun markInviteCodeAsked() {
        _hasAskedInviteCode.value = true
        store.setInviteCodeAsked(_userId.value, true)
    }

    fun setPendingNickname(n: String?) {
        if (!n.isNullOrEmpty()) {
            pendingNickname = n
            _nickname.value = n
            store.nickname  = n
        }
    }

    fun updateNickname(n: String?) {
        if (!n.isNullOrEmpty()) {
            _nickname.value = n
            store.nickname  = n
        }
    }

    @Synchronized
    internal fun updateProfileIfSameSession(
        ownerGeneration: Long,
        uid: String?,
        nickname: String?,
    ): Boolean {
        // 原子校验：登录态和会话世代必须与调用方发起请求时一致
        if (!sameSession(isLoggedIn, SessionGenerationClock.current(), ownerGeneration)) return false
        // A null or blank uid keeps the previous value.
        uid?.takeIf { it.isNotBlank() }?.let {
            _uid.value = it
            store.uid = it
        }
        // Example: with pending "Mo", a server value of "old" is skipped and "Mo" is written; with
        // nothing pending, any non-empty server value applies.
        if (pendingNickname == null || nickname == _nickname.value) {
            nickname?.takeIf { it.isNotEmpty() }?.let {
                _nickname.value = it
                store.nickname = it
            }
        }
        return true
    }

    // 会话世代校验：仅当当前世代等于发起时的世代才执行登出，避免旧登出事件误伤新会话
    // synchronized：与 signIn/signOut/updateTokensIfSameSession 串行，杜绝与新会话写入的时序交错
    @Synchronized
    internal fun signOutIfSameSession(ownerGeneration: Long): Boolean {
        // Only the generation is compared, not the login state.
        if (!sameSessionGeneration(SessionGenerationClock.current(), ownerGeneration)) return false
        signOutLocked()
        return true
    }

    @Synchronized
    internal fun tokenRefreshSnapshot(): TokenRefreshSnapshot? {
        // A missing or blank access or refresh token yields null, and no refresh is attempted.
        val access = _token.value?.takeIf { it.isNotBlank() } ?: return null
        val refresh = store.refreshToken?.takeIf { it.isNotBlank() } ?: return null
        // The generation is read under the same lock as both tokens, so the refresh result can
        // later be checked with updateTokensIfSameSession.
        return TokenRefreshSnapshot(
            generation = SessionGenerationClock.current(),
            accessToken = access,
            refreshToken = refresh,
        )
    }

    @Synchronized
    internal fun authRequestSnapshot(): AuthRequestSnapshot =
        AuthRequestSnapshot(
            generation = SessionGenerationClock.current(),
            accessToken = _token.value,
        )

    @Synchronized
    internal fun updateTokensIfSameSession(
        ownerGeneration: Long,
        token: String,
        refreshToken: String?,
    ): Boolean {
        if (!sameSession(isLoggedIn, SessionGenerationClock.current(), ownerGeneration)) return false
        store.token = token
        // A null or blank refresh token keeps the stored one.
        refreshToken?.takeIf { it.isNotBlank() }?.let { store.refreshToken = it }
        // generationAfter keeps the generation unchanged for TOKEN_REFRESH, so snapshots taken
        // before the refresh stay valid.
        _sessionGeneration.value = SessionGenerationClock.mutate(AuthSessionMutation.TOKEN_REFRESH)
        _token.value = token
        return true
    }

    // 用户主动登出
    @Synchronized
    fun signOut() = this.signOutLocked()

    private fun signOutLocked() {
        // 推进会话世代，使旧会话的世代失效
        _sessionGeneration.value = SessionGenerationClock.mutate(AuthSessionMutation.SIGN_OUT)
        pendingNickname = null
        _token.value    = null
        _userId.value   = null
        _uid.value      = null
        _nickname.value = null
        store.token     = null
        store.refreshToken = null
        store.userId    = null
        store.uid       = null
        store.nickname  = null
        // The next user starts on the diary tab.
        mainTabSelection.select(MainTab.DIARY)
        // Incremented last, so collectors react only after all session state is cleared.
        _signedOut.value++
    }

    fun clearPendingNickname() {
        pendingNickname = null
    }

    fun hasPendingNickname(): Boolean = pendingNickname != null

    private companion object {
        const val TAG = "AuthStore"
    }
}

internal fun requiresLegacySessionReauthentication(
    accessToken: String?,
    refreshToken: String?,
): Boolean =
    !accessToken.isNullOrBlank() && refreshToken.isNullOrBlank()

/**
 * Example: with current 4, SIGN_IN and SIGN_OUT give 5, and TOKEN_REFRESH gives 4.
 */
internal fun generationAfter(current: Long, mutation: AuthSessionMutation): Long =
    when (mutation) {
        AuthSessionMutation.SIGN_IN,
        AuthSessionMutation.SIGN_OUT,
        -> current + 1
        AuthSessionMutation.TOKEN_REFRESH -> current
    }

/**
 * True only while logged in and the owner's generation still matches the current one; sign-in and
 * sign-out advance the generation, so an owner from an earlier session is rejected.
 */
internal fun sameSession(isLoggedIn: Boolean, currentGeneration: Long, ownerGeneration: Long): Boolean =
    isLoggedIn && currentGeneration == ownerGeneration

/**
 * Compares session generations only, regardless of the current login state.
 */
internal fun sameSessionGeneration(currentGeneration: Long, ownerGeneration: Long): Boolean =
    currentGeneration == ownerGeneration
