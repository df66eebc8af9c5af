/*
 * The three outcomes of a social login: an authorization code, a user cancellation, or an SDK that
 * is unavailable.
 */
package com.torsabex.emonote.feature.auth

sealed interface SocialLoginResult {
    data class Code(val code: String) : SocialLoginResult
    object Cancelled : SocialLoginResult
    /** SDK 不可用 / 未集成 */
    object NotAvailable : SocialLoginResult
}
