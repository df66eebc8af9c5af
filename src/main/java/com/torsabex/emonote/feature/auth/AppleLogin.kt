package com.torsabex.emonote.feature.auth

/**
 * Apple 登录：当前未开放，直接返回 NotAvailable，对应 UI 显示"登录未开放"。
 */
object AppleLogin {
    /**
     * Suspends only to match the other social sign-in calls; it never contacts any service.
     */
    suspend fun signIn(): SocialLoginResult {
        return SocialLoginResult.NotAvailable
    }
}
