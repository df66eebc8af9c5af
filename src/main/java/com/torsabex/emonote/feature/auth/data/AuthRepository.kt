/*
 * Wraps the auth API so that each method builds a request, runs it through apiCall or apiCallUnit,
 * and, for the login calls, writes the returned token, user id, nickname, new-user flag and
 * refresh token into AuthStore. deleteAccount clears the store after the server call. fetchProfile
 * reads the session generation before fetching and writes the profile back only if that generation
 * still holds.
 */
package com.torsabex.emonote.feature.auth.data

import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.network.apiCall
import com.torsabex.emonote.core.network.apiCallUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AuthRepository @Inject constructor(
    private val api: AuthApi,
    private val authStore: AuthStore,
) {
    /** 发送短信验证码（scene 默认 register）。 */
    suspend fun sendSms(phone: String, scene: String = "register") {
        apiCallUnit { api.sendSms(SendSmsRequest(phone, scene)) }
    }

    /** 短信注册登录。 */
    suspend fun smsRegister(phone: String, code: String, inviteCode: String?): LoginResult =
        apiCall { api.smsRegister(SmsRegisterRequest(phone, code, inviteCode?.takeIf { it.isNotEmpty() })) }
            .also { authStore.signIn(it.token, it.userId, it.nickname, it.isNew != false, it.refreshToken) }

    /** 微信登录。空邀请码按未填写处理。 */
    suspend fun wxLogin(
        code: String,
        phone: String? = null,
        inviteCode: String? = null,
    ): WxLoginResult = apiCall {
        api.wxLogin(WxLoginRequest(code, phone, inviteCode?.takeIf { it.isNotEmpty() }))
    }.also { authStore.signIn(it.token, it.userId, it.nickname, it.isNew != false, it.refreshToken) }

    /** 微信 App SDK 登录。空邀请码按未填写处理。 */
    suspend fun wxAppLogin(
        code: String,
        phone: String? = null,
        inviteCode: String? = null,
    ): WxLoginResult = apiCall {
        api.wxAppLogin(WxLoginRequest(code, phone, inviteCode?.takeIf { it.isNotEmpty() }))
    }.also {
        // isNew != false treats a missing flag as a new user: null gives true, and only an
        // explicit false gives false.
        authStore.signIn(it.token, it.userId, it.nickname, it.isNew != false, it.refreshToken)
    }

    /** Apple 登录。 */
    suspend fun appleVerify(identityToken: String, fullName: String? = null, email: String? = null): AppleLoginResult =
        apiCall { api.appleVerify(AppleVerifyRequest(identityToken, fullName, email)) }
            .also { authStore.signIn(it.token, it.userId, it.nickname, it.isNew != false, it.refreshToken) }

    /** 获取本人信息。 */
    suspend fun userInfo(): UserInfo = apiCall { api.userInfo() }

    /** 换绑手机号。 */
    suspend fun bindPhone(code: String): String =
        apiCall { api.bindPhone(BindPhoneRequest(code)) }.phone.orEmpty()

    /** 修改昵称。 */
    suspend fun updateNickname(nickname: String) {
        // AuthStore is not touched here, so the stored nickname changes only through a login or
        // fetchProfile.
        apiCallUnit { api.updateNickname(UpdateNicknameRequest(nickname)) }
    }

    /** 注销账号。 */
    suspend fun deleteAccount() {
        apiCallUnit { api.deleteAccount() }
        // signOut runs only after apiCallUnit returns without throwing, so a failed deletion keeps
        // the local session.
        authStore.signOut()
    }

    /** 登录后刷新本地用户资料（uid + nickname），失败时静默忽略。
     *  用 gen 快照做会话代守卫：拉取期间若发生登出/切号，写入被整体丢弃，不会污染新会话。 */
    suspend fun fetchProfile() {
        // When logged out, it returns before any network call, so there is no session to refresh.
        if (!authStore.isLoggedIn) return
        val gen = authStore.sessionGeneration.value
        runCatching { userInfo() }.getOrNull()?.let {
            authStore.updateProfileIfSameSession(gen, uid = it.uid, nickname = it.nickname)
        }
    }
}
