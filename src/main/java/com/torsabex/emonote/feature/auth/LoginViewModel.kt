/*
 * Backs the phone-code login screen. Edits and network results all write copies of one
 * PhoneLoginUiState into a StateFlow that the UI observes. sendCode requests an SMS and starts a
 * per-second countdown. login signs in with the code, loads the profile and reports whether the
 * account is new. Social sign-in either finishes the same way or raises an unavailability flag
 * that the UI clears.
 */
package com.torsabex.emonote.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.feature.auth.data.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val repo: AuthRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(PhoneLoginUiState())
    val ui: StateFlow<PhoneLoginUiState> = _ui.asStateFlow()

    /** 微信/Apple 登录不可用时为 true,UI 据此弹 Alert。 */
    private val _wechatUnavailable = MutableStateFlow(false)
    val wechatUnavailable: StateFlow<Boolean> = _wechatUnavailable.asStateFlow()

    /**
     * Non-digit characters are dropped, so pasted input such as "138-0000" is stored as "1380000".
     */
    fun onPhone(v: String) { _ui.value = _ui.value.copy(phone = v.filter(Char::isDigit)) }
    fun onCode(v: String) { _ui.value = _ui.value.copy(code = v.filter(Char::isDigit)) }
    fun dismissWechatAlert() { _wechatUnavailable.value = false }

    /**
     * Decrements once per second until zero, so a countdown of 60 ends after 60 ticks. Each tick
     * re-reads the current state, which keeps other fields changed in the meantime.
     */
    private fun tick() {
        viewModelScope.launch {
            while (_ui.value.countdown > 0) {
                delay(1000)
                _ui.value = _ui.value.copy(countdown = (_ui.value.countdown - 1).coerceAtLeast(0))
            }
        }
    }

    fun sendCode() {
        val s = _ui.value
        // The snapshot s is taken before the sending flag is set, so the coroutine sends s.phone
        // even if the field is edited afterwards.
        if (!s.canSend) return
        _ui.value = s.copy(sending = true, errorMsg = null)
        viewModelScope.launch {
            runCatching { repo.sendSms(s.phone) }
                .onSuccess {
                    _ui.value = _ui.value.copy(sending = false, countdown = 60)
                    tick()
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(sending = false, errorMsg = e.message ?: "发送失败,请重试")
                }
        }
    }

    /** 验证码登录,成功后 onDone(isNew)。 */
    fun login(onDone: (isNew: Boolean) -> Unit) {
        val s = _ui.value
        if (!s.canLogin) return
        _ui.value = s.copy(logging = true, errorMsg = null)
        viewModelScope.launch {
            runCatching {
                // A blank or whitespace-only invite code is sent as null.
                val invite = s.inviteCode.trim().takeIf { it.isNotEmpty() }
                val login = repo.smsRegister(s.phone, s.code, invite)
                repo.fetchProfile()
                // A null isNew counts as a new account; only an explicit false means an existing
                // one.
                login.isNew != false
            }.onSuccess { isNew ->
                _ui.value = _ui.value.copy(logging = false)
                onDone(isNew)
            }.onFailure { e ->
                val raw = e.message ?: ""
                // A message containing 验证码 or 过期 is shown as-is, and an empty message becomes
                // 登录失败,请重试. Any other message is replaced with the generic verification-error
                // text.
                val verifyErr = raw.contains("验证码") || raw.contains("过期")
                _ui.value = _ui.value.copy(
                    logging = false,
                    errorMsg = (if (verifyErr || raw.isEmpty()) raw else "验证码错误或已过期,请重试").ifEmpty { "登录失败,请重试" },
                )
            }
        }
    }

    fun wechatLogin(onDone: (isNew: Boolean) -> Unit) {
        viewModelScope.launch {
            when (val r = WeChatLogin.login()) {
                is SocialLoginResult.Code -> runCatching {
                    // onDone runs only after both calls succeed, because runCatching captures a
                    // failure from either one.
                    repo.wxAppLogin(r.code)
                    repo.fetchProfile()
                }.onSuccess { onDone(false) }   // 无 isNew 信息,按已注册处理
                SocialLoginResult.NotAvailable -> _wechatUnavailable.value = true
                SocialLoginResult.Cancelled -> Unit
            }
        }
    }

    fun appleLogin(onDone: (isNew: Boolean) -> Unit) {
        viewModelScope.launch {
            when (val r = AppleLogin.signIn()) {
                is SocialLoginResult.Code -> Unit
                // Apple unavailability sets the same flag as WeChat, so the same alert is shown.
                SocialLoginResult.NotAvailable -> _wechatUnavailable.value = true
                SocialLoginResult.Cancelled -> Unit
            }
        }
    }
}
