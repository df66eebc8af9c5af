/*
 * Immutable phone-login form state whose derived getters decide when the send and login buttons
 * are enabled and what the send button says.
 */
package com.torsabex.emonote.feature.auth

import com.torsabex.emonote.core.util.PendingInvite

data class PhoneLoginUiState(
    val phone: String = "",
    val code: String = "",
    val inviteCode: String = PendingInvite.code ?: "",
    val sending: Boolean = false,
    val logging: Boolean = false,
    val countdown: Int = 0,
    val errorMsg: String? = null,
) {
    val canSend get() = phone.length >= 11 && countdown == 0 && !sending
    val canLogin get() = phone.isNotEmpty() && code.isNotEmpty() && !logging
    /**
     * A running countdown outranks sending, so countdown 30 shows "30s" even while sending is
     * true.
     */
    val sendBtnText get() = when {
        countdown > 0 -> "${countdown}s"
        sending -> "发送中"
        else -> "获取验证码"
    }
}
