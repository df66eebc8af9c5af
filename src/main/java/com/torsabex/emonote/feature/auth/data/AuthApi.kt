package com.torsabex.emonote.feature.auth.data

import com.torsabex.emonote.core.network.ApiEnvelope
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** 登录 / 账号模块网络接口。 */
interface AuthApi {
    @POST("auth/sms/send")
    suspend fun sendSms(@Body body: SendSmsRequest): ApiEnvelope<JsonObject>

    @POST("auth/sms/login")
    suspend fun smsRegister(@Body body: SmsRegisterRequest): ApiEnvelope<LoginResult>

    @POST("auth/wx/login")
    suspend fun wxLogin(@Body body: WxLoginRequest): ApiEnvelope<WxLoginResult>

    @POST("auth/wx/app-login")
    suspend fun wxAppLogin(@Body body: WxLoginRequest): ApiEnvelope<WxLoginResult>

    @POST("auth/apple/verify")
    suspend fun appleVerify(@Body body: AppleVerifyRequest): ApiEnvelope<AppleLoginResult>

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshTokenRequest): ApiEnvelope<TokenPair>

    @GET("user/info")
    suspend fun userInfo(): ApiEnvelope<UserInfo>

    @POST("user/bind-phone")
    suspend fun bindPhone(@Body body: BindPhoneRequest): ApiEnvelope<BindPhoneResult>

    @POST("user/nickname")
    suspend fun updateNickname(@Body body: UpdateNicknameRequest): ApiEnvelope<JsonObject>

    @POST("user/delete")
    suspend fun deleteAccount(): ApiEnvelope<JsonObject>
}
