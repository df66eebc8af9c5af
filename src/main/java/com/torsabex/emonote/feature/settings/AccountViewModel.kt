/*
 * Holds account-settings state: loads the user's phone into a state flow and wraps repository
 * calls so failures come back as false, null or a failed Result rather than thrown exceptions. It
 * also signs out through the auth store and hides the tab bar while the screen is open.
 */
package com.torsabex.emonote.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.feature.auth.data.AuthRepository
import com.torsabex.emonote.feature.main.TabBarVisibility
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AccountViewModel @Inject constructor(
    private val repo: AuthRepository,
    private val authStore: AuthStore,
    private val tabBar: TabBarVisibility,
) : ViewModel() {

    private val _phone = MutableStateFlow<String?>(null)
    val phone: StateFlow<String?> = _phone.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // A failed lookup is ignored, so phone keeps its last value, which is null before any
            // success.
            runCatching { repo.userInfo() }
                .onSuccess { _phone.value = it.phone }
        }
    }

    /**
     * Always sends the code with the "register" purpose.
     */
    suspend fun sendSms(phone: String): Boolean =
        runCatching { repo.sendSms(phone, "register") }.isSuccess

    /** Returns the result of binding, or null on failure. */
    suspend fun bind(code: String): String? =
        runCatching { repo.bindPhone(code) }.getOrNull()

    fun signOut() {
        authStore.signOut()
    }

    /** Returns the outcome of the deletion. */
    suspend fun deleteAccount(): Result<Unit> =
        runCatching { repo.deleteAccount() }

    /**
     * Pair with onClose, or the tab bar stays hidden.
     */
    fun onOpen() {
        tabBar.setHidden(true)
    }

    fun onClose() {
        tabBar.setHidden(false)
    }
}
