/*
 * Keeps the real-name form in one StateFlow that the update functions edit field by field and that
 * beginSession clears, recording the current auth session generation. submit moves the stage to
 * VERIFYING and calls the identity repository in viewModelScope. It then writes SUCCESS or
 * FAILURE, or drops the result if the session generation no longer matches. Two top-level checks
 * validate the name's length and characters and the ID number's format and check digit.
 */
package com.torsabex.emonote.feature.diary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.identity.IdentityRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 实名 / 年龄认证弹窗的状态：表单 → 提交中 → 成功或失败。 */
@HiltViewModel
class RealNameVerificationViewModel @Inject constructor(
    private val identity: IdentityRepository,
    private val authStore: AuthStore,
) : ViewModel() {

    private val _ui = MutableStateFlow(RealNameUiState())
    internal val ui: StateFlow<RealNameUiState> = _ui.asStateFlow()

    // 会话代次：提交结果只在同一登录会话内落到界面。
    private var sessionGeneration = authStore.sessionGeneration.value

    /** 每次弹窗打开时重置为空表单。 */
    fun beginSession() {
        sessionGeneration = authStore.sessionGeneration.value
        _ui.value = RealNameUiState()
    }

    fun updateName(name: String) {
        _ui.value = _ui.value.copy(name = name)
    }

    fun updateIdNumber(idNumber: String) {
        _ui.value = _ui.value.copy(idNumber = idNumber)
    }

    fun updateAgreed(agreed: Boolean) {
        _ui.value = _ui.value.copy(agreed = agreed)
    }

    fun submit() {
        val state = _ui.value
        // Returns early while a call is in flight, so repeated taps start only one verification.
        if (!state.canSubmit || state.stage == RealNameStage.VERIFYING) return
        _ui.value = state.copy(stage = RealNameStage.VERIFYING)
        val generation = sessionGeneration
        viewModelScope.launch {
            // Thrown errors go to the onFailure branch. The ID is upper-cased the same way
            // isValidIdNumber normalises it, so a trailing lower-case x is sent as X.
            val result = runCatching { identity.verify(state.name.trim(), state.idNumber.trim().uppercase()) }
            if (!authStore.isSameSession(generation)) return@launch
            // Copies from the current _ui.value, not the captured state, so text edited during
            // verification is kept.
            _ui.value = result.fold(
                onSuccess = {
                    if (it.success && !it.isMinor) {
                        _ui.value.copy(stage = RealNameStage.SUCCESS, resultMessage = it.message)
                    } else {
                        // A successful call for a minor still lands in FAILURE, with
                        // failureIsMinor telling the UI why.
                        _ui.value.copy(stage = RealNameStage.FAILURE, resultMessage = it.message, failureIsMinor = it.isMinor)
                    }
                },
                onFailure = {
                    _ui.value.copy(stage = RealNameStage.FAILURE, resultMessage = it.message ?: "认证失败，请稍后重试")
                },
            )
        }
    }
}

/** 真实姓名：去空白后 2–30 个字符，只含汉字、字母与间隔号（·）。 */
internal fun isValidRealName(name: String): Boolean =
    name.trim().let { it.length in 2..30 && it.all { c -> Character.isLetter(c) || c == '·' || c == '•' } }

/** 18 位居民身份证号：17 位数字加校验位（数字或 X），校验位按 GB 11643 计算。 */
internal fun isValidIdNumber(idNumber: String): Boolean {
    val id = idNumber.trim().uppercase()
    if (!Regex("\\d{17}[\\dX]").matches(id)) return false
    val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    // Weighted sum of the first 17 digits. sum % 11 is 0 to 10, so it always indexes inside the
    // 11-character check table.
    val sum = (0 until 17).sumOf { (id[it] - '0') * weights[it] }
    return id[17] == "10X98765432"[sum % 11]
}
