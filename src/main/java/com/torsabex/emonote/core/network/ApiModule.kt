/*
 * Turns each Retrofit service interface into an implementation from the single Retrofit instance
 * that NetworkModule provides. @Singleton keeps one implementation per interface for the lifetime
 * of SingletonC, so every injection site shares it.
 */
package com.torsabex.emonote.core.network

import com.torsabex.emonote.core.identity.IdentityApi
import com.torsabex.emonote.core.identity.MinorProtectionApi
import com.torsabex.emonote.core.payment.PaymentApi
import com.torsabex.emonote.core.push.PushApiService
import com.torsabex.emonote.feature.auth.data.AuthApi
import com.torsabex.emonote.feature.common.MusicApi
import com.torsabex.emonote.feature.diary.data.DiaryApi
import com.torsabex.emonote.feature.invite.data.InviteApi
import com.torsabex.emonote.feature.profile.data.AgentApi
import com.torsabex.emonote.feature.profile.data.MembershipApi
import com.torsabex.emonote.feature.profile.data.ProfileApi
import com.torsabex.emonote.feature.service.data.CsApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

/** 各业务 Retrofit 接口，共用 [NetworkModule] 的 Retrofit 实例。 */
@Module
@InstallIn(SingletonComponent::class)
object ApiModule {

    /**
     * retrofit.create returns a proxy; by default, Retrofit checks a method's annotations when
     * that method is first called, so a bad endpoint declaration fails on that call, not here.
     */
    @Provides
    @Singleton
    fun provideAgentApi(retrofit: Retrofit): AgentApi = retrofit.create(AgentApi::class.java)

    /**
     * Its factory null-checks this result before injection, so a null return throws at the
     * injection site.
     */
    @Provides
    @Singleton
    fun provideAuthApi(retrofit: Retrofit): AuthApi = retrofit.create(AuthApi::class.java)

    /**
     * CosApi is in this package, so it needs no import.
     */
    @Provides
    @Singleton
    fun provideCosApi(retrofit: Retrofit): CosApi = retrofit.create(CosApi::class.java)

    @Provides
    @Singleton
    fun provideCsApi(retrofit: Retrofit): CsApi = retrofit.create(CsApi::class.java)

    @Provides
    @Singleton
    fun provideDiaryApi(retrofit: Retrofit): DiaryApi = retrofit.create(DiaryApi::class.java)

    @Provides
    @Singleton
    fun provideIdentityApi(retrofit: Retrofit): IdentityApi = retrofit.create(IdentityApi::class.java)

    @Provides
    @Singleton
    fun provideInviteApi(retrofit: Retrofit): InviteApi = retrofit.create(InviteApi::class.java)

    @Provides
    @Singleton
    fun provideMembershipApi(retrofit: Retrofit): MembershipApi = retrofit.create(MembershipApi::class.java)

    @Provides
    @Singleton
    fun provideMinorProtectionApi(retrofit: Retrofit): MinorProtectionApi =
        retrofit.create(MinorProtectionApi::class.java)

    @Provides
    @Singleton
    fun provideMusicApi(retrofit: Retrofit): MusicApi = retrofit.create(MusicApi::class.java)

    @Provides
    @Singleton
    fun providePaymentApi(retrofit: Retrofit): PaymentApi = retrofit.create(PaymentApi::class.java)

    @Provides
    @Singleton
    fun provideProfileApi(retrofit: Retrofit): ProfileApi = retrofit.create(ProfileApi::class.java)

    /**
     * Bound under PushApiService, so consumers inject that type by this name.
     */
    @Provides
    @Singleton
    fun providePushApi(retrofit: Retrofit): PushApiService = retrofit.create(PushApiService::class.java)

    /**
     * UploadApi also comes from this package; it shares the same Retrofit base URL and client as
     * the other interfaces.
     */
    @Provides
    @Singleton
    fun provideUploadApi(retrofit: Retrofit): UploadApi = retrofit.create(UploadApi::class.java)
}
