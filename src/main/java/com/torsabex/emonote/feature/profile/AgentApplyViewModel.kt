/*
 * Drives the agent application screen as a set of read-only StateFlows, each backed by a private
 * MutableStateFlow. load() fetches any existing application and the bound phone. The step moves
 * INTRO to FORM and back until a successful submit sets DONE. sendCode requests a "bind" SMS and
 * runs a countdown that blocks resends. submit checks the input, binds the phone with the code
 * only when none is bound, and then sends the application.
 */
package com.torsabex.emonote.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torsabex.emonote.feature.auth.data.AuthRepository
import com.torsabex.emonote.feature.profile.data.AgentApplication
import com.torsabex.emonote.feature.profile.data.AgentRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AgentApplyViewModel @Inject constructor(
    private val repo: AgentRepository,
    private val authRepo: AuthRepository,
) : ViewModel() {

    private val _existing = MutableStateFlow<AgentApplication?>(null)
    val existing: StateFlow<AgentApplication?> = _existing.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    private val _step = MutableStateFlow(AgentStep.INTRO)
    val step: StateFlow<AgentStep> = _step.asStateFlow()

    /** null = phone not bound yet; non-null = bound phone. */
    private val _boundPhone = MutableStateFlow<String?>(null)
    val boundPhone: StateFlow<String?> = _boundPhone.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    /**
     * Null and empty both count as unbound, so submit then needs a phone and a code.
     */
    val phoneBound: Boolean get() = !_boundPhone.value.isNullOrEmpty()

    fun load() {
        viewModelScope.launch {
            // Failures are swallowed: existing stays null, and boundPhone becomes null, which
            // sends submit down the binding path.
            _existing.value = runCatching { repo.status() }.getOrNull()
            // Fetch current bound phone from user-info
            val info = runCatching { authRepo.userInfo() }.getOrNull()
            _boundPhone.value = info?.phone
        }
    }

    fun goToForm()  { _step.value = AgentStep.FORM }
    fun goBack()    { _step.value = AgentStep.INTRO }

    fun sendCode(phone: String) {
        // Sending stays true through the whole countdown, so a second tap does nothing until the
        // 60 seconds end.
        if (_sending.value || _countdown.value > 0) return
        val clean = phone.trim()
        if (clean.length < 6) return
        _sending.value = true
        viewModelScope.launch {
            val ok = runCatching { authRepo.sendSms(clean, "bind") }
            // On failure no countdown starts, so the user can retry at once.
            if (!ok.isSuccess) { _sending.value = false; return@launch }
            // This gives 60 ticks of about one second each, ending at 0; the loop is cancelled
            // with the ViewModel.
            _countdown.value = 60
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value--
            }
            _sending.value = false
        }
    }

    fun submit(
        name: String, region: String, wechat: String,
        phone: String, code: String,
        onDone: () -> Unit, onError: (String) -> Unit = {},
    ) {
        // Region and name are checked before the flag is set, so their errors leave submitting
        // false.
        if (_submitting.value) return
        val reg = region.trim()
        val nm  = name.trim()
        if (reg.isEmpty()) { onError("请填写所在地区"); return }
        if (nm.isEmpty())  { onError("请填写真实姓名"); return }

        _submitting.value = true
        viewModelScope.launch {
            try {
                // Step 1 — bind phone first if not already bound
                if (!phoneBound) {
                    val cleanPhone = phone.trim()
                    // Only the phone's length is checked here; bindPhone receives the code alone.
                    if (cleanPhone.length < 6) { onError("请填写有效手机号码"); _submitting.value = false; return@launch }
                    if (code.trim().isEmpty()) { onError("请填写验证码"); _submitting.value = false; return@launch }
                    val bound = authRepo.bindPhone(code.trim())
                    // An empty result becomes null, so phoneBound stays false.
                    _boundPhone.value = bound.ifEmpty { null }
                }

                // Step 2 — submit agent application
                repo.submit(
                    realName = nm,
                    region   = reg,
                    wechatId = wechat.trim().takeIf(String::isNotEmpty),
                )
                _step.value = AgentStep.DONE
            } catch (_: Exception) {
                // If binding succeeded but the application failed, boundPhone is already set, so a
                // retry skips binding.
                onError("提交失败，请稍后重试")
            }
            // This line runs after both success and a caught failure; the early returns reset the
            // flag themselves.
            _submitting.value = false
        }
    }
}
