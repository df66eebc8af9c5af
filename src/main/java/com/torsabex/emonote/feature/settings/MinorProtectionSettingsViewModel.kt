/*
 * Keeps the minor-protection settings screen state in one StateFlow and updates it from the
 * repository. Reads go through refresh, which init reruns whenever an IDENTITY invalidation is
 * collected. Writes go through mutate, which sets busy and error around each repository call.
 * After a protection toggle stores the new status, it posts an IDENTITY event with LOCAL origin.
 */
package com.torsabex.emonote.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.core.identity.MinorProtectionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class MinorProtectionSettingsViewModel @Inject constructor(private val repo: MinorProtectionRepository) : ViewModel() {
    private val _ui = MutableStateFlow(MinorSettingsUi())
    val ui: StateFlow<MinorSettingsUi> = _ui.asStateFlow()

    init {
        viewModelScope.collectDataInvalidated(DataDomain.IDENTITY) {
            refresh()
        }
    }

    /**
     * Status and contacts are fetched one after the other, each in its own runCatching. A failure
     * in either is dropped and keeps that field's previous value, so one failure never blocks the
     * other. Neither fetch touches busy or error.
     */
    fun refresh(): Job = viewModelScope.launch {
        runCatching { repo.status() }
            .onSuccess { status -> _ui.value = _ui.value.copy(status = status) }
        runCatching { repo.contacts() }
            .onSuccess { contacts -> _ui.value = _ui.value.copy(contacts = contacts) }
    }

    /**
     * onSuccess runs only if the repository call and the event post both finish without throwing.
     * The password goes unchanged to enable or disable.
     */
    fun setProtection(enable: Boolean, password: String, onSuccess: (() -> Unit)? = null): Job = mutate(onSuccess) {
        val status = if (enable) repo.enable(password) else repo.disable(password)
        _ui.value = _ui.value.copy(status = status)
        DataEventBus.post(DataDomain.IDENTITY, origin = DataEventOrigin.LOCAL)
    }
    fun addContact(name:String, phone:String, relation:String): Job = mutate { _ui.value = _ui.value.copy(contacts=repo.addContact(name, phone, relation)) }
    fun deleteContact(id:Long): Job = mutate { _ui.value = _ui.value.copy(contacts=repo.deleteContact(id)) }
    fun clearError() { _ui.value = _ui.value.copy(error=null) }

    /**
     * Wrapper shared by all writes. It clears any old error and sets busy before block runs, then
     * clears busy again. On failure it stores the exception message, or a fixed fallback text when
     * that message is null.
     */
    private fun mutate(onSuccess: (() -> Unit)? = null, block: suspend () -> Unit): Job = viewModelScope.launch {
        _ui.value = _ui.value.copy(busy = true, error = null)
        val result = runCatching { block() }
        _ui.value = _ui.value.copy(busy = false, error = result.exceptionOrNull()?.let { it.message ?: "操作失败，请稍后重试" })
        if (result.isSuccess) onSuccess?.invoke()
    }
}
