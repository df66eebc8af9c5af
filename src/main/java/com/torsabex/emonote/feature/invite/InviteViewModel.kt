/*
 * Backs the invite screen by showing a cached invite code and status at once, then replacing them
 * with fresh values from the repository and writing those back to the cache. The invited-user list
 * loads on demand and only once, unless an INVITE invalidation forces a reload after it has loaded
 * or while it is visible. An account-generation counter, bumped on each user change, drops results
 * of requests started for an earlier account.
 */
package com.torsabex.emonote.feature.invite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore
import com.torsabex.emonote.feature.invite.data.InviteRepository
import com.torsabex.emonote.feature.main.TabBarVisibility
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 邀請頁：邀請碼、邀請狀態與被邀請者清單。 */
@HiltViewModel
class InviteViewModel @Inject constructor(
    private val repo: InviteRepository,
    private val cache: DiaryCacheStore,
    private val tabBar: TabBarVisibility,
    private val authStore: AuthStore,
) : ViewModel() {

    private var accountGeneration = 0L
    /**
     * Set by the screen, so an invalidation can refresh the list even before any fetch has
     * succeeded.
     */
    private var invitedListVisible: Boolean = false
    private val _ui = MutableStateFlow(InviteUiState())
    val ui: StateFlow<InviteUiState> = _ui.asStateFlow()
    /** 被邀請者清單是否已抓過。 */
    private val _invitedLoaded = MutableStateFlow(false)
    val invitedLoaded: StateFlow<Boolean> = _invitedLoaded.asStateFlow()

    init {
        load()
        collectDataInvalidated(viewModelScope, DataDomain.INVITE) {
            load()
            // Forcing bypasses the loaded check but still skips while a fetch is in flight.
            if (_invitedLoaded.value || invitedListVisible) loadInvitedUsers(force = true)
        }
        // 帳號切換時清空狀態並遞增 generation，讓前一個帳號進行中的請求結果被丟棄；
        // 仍為登入狀態時重新載入。
        viewModelScope.launch {
            // drop(1) skips the first emitted value, so only later account changes reset the
            // state.
            authStore.userId.drop(1).collect { userId ->
                accountGeneration++
                _ui.value = InviteUiState()
                _invitedLoaded.value = false
                // Cleared here because the old account's fetch will not clear it once its
                // generation no longer matches.
                invitedLoading = false
                if (userId != null) load()
            }
        }
    }

    fun load() {
        val generation = accountGeneration
        val cachedCode = cache.loadInviteCode()
        val cachedStatus = cache.loadInviteStatus()
        if (cachedCode != null || cachedStatus != null) {
            _ui.update { it.copy(code = cachedCode ?: it.code, status = cachedStatus ?: it.status) }
        }
        viewModelScope.launch {
            // Failures become null, so the cached or previous value is kept; the two requests run
            // one after the other.
            val fresh = runCatching { repo.myCode() }.getOrNull()
            val freshStatus = runCatching { repo.status() }.getOrNull()
            if (generation != accountGeneration) return@launch
            _ui.update {
                it.copy(
                    code = fresh?.takeIf { code -> code.isNotEmpty() } ?: it.code,
                    status = freshStatus ?: it.status,
                )
            }
            // An empty code is neither shown nor cached.
            fresh?.takeIf { it.isNotEmpty() }?.let { cache.saveInviteCode(it) }
            freshStatus?.let { cache.saveInviteStatus(it) }
        }
    }

    private var invitedLoading = false
    fun loadInvitedUsers(force: Boolean = false) {
        if ((_invitedLoaded.value && !force) || invitedLoading) return
        val generation = accountGeneration
        invitedLoading = true
        viewModelScope.launch {
            val list = runCatching { repo.invitedUsers() }.getOrNull()
            // A failed fetch leaves the loaded flag false, so the next call retries.
            if (list != null && generation == accountGeneration) {
                _ui.update { it.copy(invited = list) }; _invitedLoaded.value = true
            }
            if (generation == accountGeneration)
                invitedLoading = false
        }
    }

    /**
     * Hides the tab bar while the invite screen is open; onClose shows it again.
     */
    fun onOpen() = tabBar.setHidden(true)
    fun onClose() = tabBar.setHidden(false)
    fun setInvitedListVisible(visible: Boolean) { invitedListVisible = visible }
}
