/*
 * Provides the app-wide Json, OkHttpClient and Retrofit singletons. Retrofit is built from the
 * client and Json, so every API interface it creates shares the same interceptors, timeouts and
 * decoding rules.
 */
package com.torsabex.emonote.core.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.torsabex.emonote.BuildConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        // Extra server fields are skipped, and non-strict syntax such as unquoted strings is
        // accepted. With explicitNulls off, null properties are omitted when encoding, and missing
        // nullable fields decode as null.
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        // null 或无法匹配的值回退为字段默认值
        coerceInputValues = true
    }

    @Provides
    @Singleton
    fun provideOkHttp(
        authInterceptor: AuthInterceptor,
        tokenRefreshInterceptor: TokenRefreshInterceptor,
    ): OkHttpClient {
        val logger = HttpLoggingInterceptor().apply {
            // The logger is installed but logs nothing. Raising this level is the only change
            // needed to see traffic.
            level = HttpLoggingInterceptor.Level.NONE
        }
        // Application interceptors run in the order added: auth, then token refresh, then logging.
        // Responses pass back through them in reverse.
        return OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            // Refresh 放在日志拦截器之前
            .addInterceptor(tokenRefreshInterceptor)
            .addInterceptor(logger)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, json: Json): Retrofit = Retrofit.Builder()
        .baseUrl(if (BuildConfig.BASE_URL.endsWith("/")) BuildConfig.BASE_URL else BuildConfig.BASE_URL + "/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
}
