package com.torsabex.emonote.feature.auth

/**
 * 微信一键登录。
 *
 * 当前为占位门面，统一返回 [SocialLoginResult.NotAvailable]。
 */
object WeChatLogin {
    /** 微信一键登录入口。 */
    suspend fun login(): SocialLoginResult = SocialLoginResult.NotAvailable
}
